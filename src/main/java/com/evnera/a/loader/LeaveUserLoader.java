/*
 * Posts a parameterless request to user/leave/ in the background and reduces the reply to one
 * success flag.
 */
package com.evnera.a.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.text.TextUtils;

import com.evnera.api.ApiClient;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class LeaveUserLoader extends AsyncTaskLoader {
    public LeaveUserLoader(Context context) {
        super(context);
    }

    private LeaveResult parseResult(String str) {
        try {
            // Success requires "result" to be boolean true. An empty body is caught earlier, and
            // malformed JSON or a missing key lands in the catch as failure.
            if (new JSONObject(str).getBoolean("result")) {
                return new LeaveResult(true);
            }
            return new LeaveResult(false);
        } catch (Exception e) {
            return new LeaveResult(false);
        }
    }

    public LeaveResult leaveUser() {
        try {
            String response = ApiClient.postParams("user/leave/", new ArrayList<NameValuePair>(), getContext());
            if (TextUtils.isEmpty(response)) {
                return new LeaveResult(false);
            }
            return parseResult(response);
        } catch (Exception e) {
            return new LeaveResult(false);
        }
    }

    @Override
    public Object loadInBackground() {
        return leaveUser();
    }

    /**
     * Carries no server data beyond the flag, so a caller cannot distinguish a refusal from a
     * network error.
     */
    public class LeaveResult {
        public boolean success;

        public LeaveResult(boolean success) {
            this.success = success;
        }
    }
}
