/*
 * Requests the complete-profile bonus from user/call_complete_profile_bonus/ and classifies the
 * reply as granted, already granted, or failed. On a grant it returns the star total the server
 * reports. When the server rejects with one specific message, it also stores is_completed_profile
 * as true in the "postme_pref" preferences, which other code reading those preferences will see.
 */
package com.evnera.a.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.evnera.api.ApiClient;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class CompleteProfileBonusLoader extends AsyncTaskLoader {
    public CompleteProfileBonusLoader(Context context) {
        super(context);
    }

    private CompleteProfileBonusResult parseResult(String str) {
        try {
            JSONObject json = new JSONObject(str);
            if (json.getBoolean("result")) {
                // updated_star_num is required on success. If it is missing, getInt throws and the
                // reply is reported as a plain failure.
                return new CompleteProfileBonusResult(true, false, Integer.valueOf(json.getInt("updated_star_num")));
            }
            // optString returns a non-matching default when message is missing, so only an exact
            // match with this fixed text counts as already granted. Any other rejection is a plain
            // failure.
            if ("既にプロフィール完成ボーナスが発行されています".equals(json.optString("message"))) {
                // Guards the preference write on a context being present. The already-completed
                // result is returned either way.
                if (getContext() != null) {
                    SharedPreferences.Editor edit = getContext().getSharedPreferences("postme_pref", Context.MODE_PRIVATE).edit();
                    edit.putBoolean("is_completed_profile", true);
                    // apply writes to disk asynchronously, so the flag may not be persisted when
                    // the result reaches the caller, although reads of the same preferences in
                    // this process see it at once.
                    edit.apply();
                }
                return new CompleteProfileBonusResult(false, true, null);
            }
            return new CompleteProfileBonusResult(false, false, null);
        } catch (Exception e) {
            return new CompleteProfileBonusResult(false, false, null);
        }
    }

    public CompleteProfileBonusResult completeProfileBonus() {
        try {
            String response = ApiClient.postParams("user/call_complete_profile_bonus/", new ArrayList<NameValuePair>(), getContext());
            if (TextUtils.isEmpty(response)) {
                return new CompleteProfileBonusResult(false, false, null);
            }
            return parseResult(response);
        } catch (Exception e) {
            return new CompleteProfileBonusResult(false, false, null);
        }
    }

    @Override
    public Object loadInBackground() {
        return completeProfileBonus();
    }

    public class CompleteProfileBonusResult {
        public boolean profileAlreadyCompleted;
        public boolean success;
        public Integer updatedStarNum;

        public CompleteProfileBonusResult(boolean success, boolean profileAlreadyCompleted, Integer updatedStarNum) {
            this.success = success;
            this.profileAlreadyCompleted = profileAlreadyCompleted;
            this.updatedStarNum = updatedStarNum;
        }
    }
}
