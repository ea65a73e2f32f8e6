/*
 * Tells the server to end the given phone call and reports whether it did. loadInBackground calls
 * hangUp, which posts call_phone_id and turns the reply's result flag into Result.success.
 */
package com.evnera.a.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.evnera.api.ApiClient;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class HangUpLoader extends AsyncTaskLoader {

    public class Result {
        public boolean success;

        public Result(boolean _success) {
            success = _success;
        }
    }

    /**
     * Must be non-null; hangUp calls toString on it outside any try block.
     */
    private Long callPhoneId;

    public HangUpLoader(Context context, Long _callPhoneId) {
        super(context);

        callPhoneId = _callPhoneId;
    }

    private Result parseResponse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            boolean success = json.getBoolean("result");

            // success is the server's flag. An unparsable body or a missing result key also gives
            // false, logged through printStackTrace.
            return new Result(success);
        } catch (Exception e) {
            e.printStackTrace();
            return new Result(false);
        }
    }

    public Result hangUp() {
        ArrayList<NameValuePair>  params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("call_phone_id", callPhoneId.toString()));

        return parseResponse(ApiClient.postParams(
                "call_phone/hang_up/",
                params,
                getContext()));
    }

    @Override
    public Object loadInBackground() {
        return hangUp();
    }
}
