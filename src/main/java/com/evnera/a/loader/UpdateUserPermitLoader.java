/*
 * Sends a permission flag for one call type to call_phone/update_user_permit in the background and
 * reports whether the server accepted it. The caller fixes the call type and the flag at
 * construction, and updateUserPermit turns both into form parameters.
 */
package com.evnera.a.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.text.TextUtils;

import com.evnera.api.ApiClient;
import com.evnera.data.type.CallPhoneType;

import java.util.ArrayList;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class UpdateUserPermitLoader extends AsyncTaskLoader {
    private CallPhoneType callType;
    private boolean permit;

    public UpdateUserPermitLoader(Context context, CallPhoneType callPhoneType, boolean permit) {
        super(context);
        this.callType = callPhoneType;
        this.permit = permit;
    }

    private PermitResult parseResult(String str) {
        try {
            if (new JSONObject(str).getBoolean("result")) {
                return new PermitResult(true);
            }
            return new PermitResult(false);
        } catch (Exception e) {
            return new PermitResult(false);
        }
    }

    public PermitResult updateUserPermit() {
        try {
            ArrayList<NameValuePair> params = new ArrayList<>();
            // permit is sent as the decimal string of BooleanUtils.toInteger(permit).
            params.add(new BasicNameValuePair("permit", String.valueOf(BooleanUtils.toInteger(this.permit))));
            // Following the comment above, true is sent as "1" and false as "0". type carries the
            // string form of callType.getValue(), and a null callType throws here and yields
            // failure.
            params.add(new BasicNameValuePair("type", String.valueOf(this.callType.getValue())));
            String response = ApiClient.postParams("call_phone/update_user_permit", params, getContext());
            if (TextUtils.isEmpty(response)) {
                // An empty body is also passed to parseResult, where the JSON constructor throws
                // and the outcome is a failure result.
                return parseResult(response);
            }
            return parseResult(response);
        } catch (Exception e) {
            return new PermitResult(false);
        }
    }

    @Override
    public Object loadInBackground() {
        return updateUserPermit();
    }

    public class PermitResult {
        public boolean success;

        public PermitResult(boolean success) {
            this.success = success;
        }
    }
}
