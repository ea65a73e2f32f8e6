/*
 * Registers this device's push registration id with the server and reports success. The id is
 * given at construction. fetch posts it as registration_id in the background, and parseResult maps
 * the reply's result field to the success flag. deliverResult passes the outcome to the listener
 * on the main thread. Empty replies, non-JSON replies and exceptions all report false.
 */
package com.evnera.a.task;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.evnera.api.ApiClient;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class UpdatePushIdTask extends AsyncTask {

    private Context context;
    private UpdatePushIdListener listener;
    private String registrationId;

    public UpdatePushIdTask(Context context, String registrationId, UpdatePushIdListener listener){
        this.context = context;
        this.registrationId = registrationId;
        this.listener = listener;
    }

    public interface UpdatePushIdListener {
        void onResult(UpdatePushIdResult result);
    }

    public class UpdatePushIdResult {

        public boolean success;

        public UpdatePushIdResult(boolean success) {
            this.success = success;
        }
    }

    private UpdatePushIdResult parseResult(String json){
        try{
            JSONObject obj = new JSONObject(json);
            boolean result = obj.getBoolean("result");
            return new UpdatePushIdResult(result);
        }catch(Exception e){}

        return new UpdatePushIdResult(false);
    }

    /**
     * A null registrationId throws on toString and becomes the failure result, so no request is
     * sent.
     */
    protected UpdatePushIdResult fetch(Long... params){
        try{
            ArrayList<NameValuePair> paramPairs = new ArrayList<>();
            paramPairs.add(new BasicNameValuePair("registration_id", registrationId.toString()));

            String message = ApiClient.postParams("push/update_id_android/", paramPairs, context);
            if(TextUtils.isEmpty(message)){
                return new UpdatePushIdResult(false);
            }
            return parseResult(message);
        }catch(Exception e){
            //何もしない
        }
        return new UpdatePushIdResult(false);
    }

    /**
     * The listener must be non-null; it is called without a check.
     */
    protected void deliverResult(UpdatePushIdResult result){
        super.onPostExecute(result);
        listener.onResult(result);
    }

    @Override
    protected Object doInBackground(Object[] objects) { return fetch(); }

    @Override
    protected void onPostExecute(Object result) { deliverResult((UpdatePushIdResult)result); }



}
