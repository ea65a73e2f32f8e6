/*
 * Starts a phone call to another user through the server and returns the call id, the API key, the
 * timeout and the retry limit from the reply. loadInBackground calls startCall, which posts to_id
 * and the call type's numeric value and then parses the reply. Only parse errors are caught,
 * because startCall itself has no try block.
 */
package com.evnera.a.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.evnera.api.ApiClient;
import com.evnera.data.type.CallPhoneType;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CallPhoneLoader extends AsyncTaskLoader {
    public class Result {
        public boolean success;
        public long callId;
        public String zenlevikApiKey;
        public int timeoutSeconds;
        public int retryLimitNum;

        public Result(boolean _success, long _callId, String _zenlevikApiKey, int _timeoutSeconds, int _retryLimitNum) {
            success = _success;
            callId = _callId;
            zenlevikApiKey = _zenlevikApiKey;
            timeoutSeconds = _timeoutSeconds;
            retryLimitNum = _retryLimitNum;
        }
    }

    /**
     * Both must be non-null: startCall calls toString and getValue on them outside any try block,
     * so a null throws out of loadInBackground.
     */
    private Long toId;
    private CallPhoneType callType;

    public CallPhoneLoader(Context context, Long _toId, CallPhoneType _callType) {
        super(context);

        toId = _toId;
        callType = _callType;
    }

    private Result parseResponse(String response) {
        try {
            // Every key is read with a throwing getter. One missing key, even on a reply whose
            // result is false, therefore turns the whole reply into the failure Result with callId
            // 0 and a null key.
            JSONObject json = new JSONObject(response);
            boolean success = json.getBoolean("result");
            long callId = json.getLong("id");
            String zenlevikApiKey = json.getString("zenlevik_api_key");
            int timeoutSeconds = json.getInt("timeout_seconds");
            int retryLimitNum = json.getInt("retry_limit_num");

            // success mirrors the server's result, so check it before using callId or
            // zenlevikApiKey.
            return new Result(success, callId, zenlevikApiKey, timeoutSeconds, retryLimitNum);
        } catch (Exception e) {
            e.printStackTrace();
            return new Result(false, 0, null, 0, 0);
        }
    }

    public Result startCall() {
        ArrayList<NameValuePair>  params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("to_id", toId.toString()));
        params.add(new BasicNameValuePair("type", String.valueOf(callType.getValue())));

        return parseResponse(ApiClient.postParams(
                "call_phone/call_phone/",
                params,
                getContext()));
    }

    @Override
    public Object loadInBackground() {
        return startCall();
    }
}
