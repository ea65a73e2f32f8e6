/*
 * Queries user/can_call_login_bonus/ in the background and turns the JSON reply into a
 * CanCallLoginBonusResult. fetchCanCallLoginBonus posts with no parameters, treats an empty body
 * as failure and otherwise delegates to parseResult. Every failure path returns the same result:
 * false flags, zero counts and a null array, so callers only need to check success first.
 */
package com.evnera.a.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.text.TextUtils;

import com.evnera.api.ApiClient;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class CanCallLoginBonusLoader extends AsyncTaskLoader {

    /**
     * Plain holder filled once by parseResult. loginBonusNums is null whenever the reply had no
     * login_bonus_num object, so callers must null-check it even when success is true.
     */
    public class CanCallLoginBonusResult {
        public int addedStarNum;
        public boolean canCallLoginBonus;
        public boolean isStartLoginBonus;
        public Integer loginBonusCount;
        public int[] loginBonusNums;
        public boolean success;

        public CanCallLoginBonusResult(boolean success, boolean canCallLoginBonus, Integer loginBonusCount, boolean isStartLoginBonus, int[] loginBonusNums, int addedStarNum) {
            this.success = success;
            this.canCallLoginBonus = canCallLoginBonus;
            this.loginBonusCount = loginBonusCount;
            this.isStartLoginBonus = isStartLoginBonus;
            this.loginBonusNums = loginBonusNums;
            this.addedStarNum = addedStarNum;
        }
    }

    public CanCallLoginBonusLoader(Context context) {
        super(context);
    }

    private CanCallLoginBonusResult parseResult(String str) {
        try {
            JSONObject json = new JSONObject(str);
            // The optional fields below fall back to 0 or false when absent. A present field of
            // the wrong type throws, and the whole result becomes a failure.
            if (json.getBoolean("result")) {
                int[] loginBonusNums = null;
                JSONObject bonusNumsJson;
                Integer loginBonusCount;
                boolean isStartLoginBonus;
                boolean canCallLoginBonus;
                if (json.has("login_bonus_num")) {
                    // keys of login_bonus_num are 1-based day numbers
                    bonusNumsJson = json.getJSONObject("login_bonus_num");
                    // The array length equals the number of keys, and slot i reads key i+1, so
                    // {"1":10,"2":20} gives [10, 20]. If the keys skip a number, as in
                    // {"1":10,"3":30}, getInt("2") throws and the whole parse fails.
                    loginBonusNums = new int[bonusNumsJson.length()];
                    for (int i = 0; i < loginBonusNums.length; i++) {
                        loginBonusNums[i] = bonusNumsJson.getInt(String.valueOf(i + 1));
                    }
                }
                if (json.has("login_bonus_count")) {
                    loginBonusCount = Integer.valueOf(json.getInt("login_bonus_count"));
                } else {
                    loginBonusCount = Integer.valueOf(0);
                }
                if (json.has("is_start_login_bonus")) {
                    isStartLoginBonus = json.getBoolean("is_start_login_bonus");
                } else {
                    isStartLoginBonus = false;
                }
                if (json.has("can_call_login_bonus")) {
                    canCallLoginBonus = json.getBoolean("can_call_login_bonus");
                } else {
                    canCallLoginBonus = false;
                }
                // added_star_num defaults to 0 when absent. Like the other optional fields, a
                // wrong type makes the entire reply a failure.
                return new CanCallLoginBonusResult(true, canCallLoginBonus, loginBonusCount, isStartLoginBonus, loginBonusNums, json.has("added_star_num") ? json.getInt("added_star_num") : 0);
            }
            // A server-side false is reported with exactly the same values as a parse or network
            // failure, so callers cannot tell the two apart.
            return new CanCallLoginBonusResult(false, false, 0, false, null, 0);
        } catch (Exception e) {
            return new CanCallLoginBonusResult(false, false, 0, false, null, 0);
        }
    }

    public CanCallLoginBonusResult fetchCanCallLoginBonus() {
        try {
            String response = ApiClient.postParams("user/can_call_login_bonus/", new ArrayList<NameValuePair>(), getContext());
            if (TextUtils.isEmpty(response)) {
                return new CanCallLoginBonusResult(false, false, 0, false, null, 0);
            }
            return parseResult(response);
        } catch (Exception e) {
            return new CanCallLoginBonusResult(false, false, 0, false, null, 0);
        }
    }

    @Override
    public Object loadInBackground() {
        return fetchCanCallLoginBonus();
    }
}
