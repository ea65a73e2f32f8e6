/*
 * Asks the server to remove this device's push registration and reports whether that succeeded. No
 * parameters of its own are posted, so the request carries only the defaults and token header that
 * ApiClient adds. fetch runs in the background, and deliverResult passes the outcome to the
 * listener on the main thread.
 */
package com.evnera.a.task;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.evnera.api.ApiClient;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class DeletePushIdTask extends AsyncTask {

    private Context context;
    private DeletePushIdListener listener;

    public DeletePushIdTask(Context context, DeletePushIdListener listener){
        this.context = context;
        this.listener = listener;
    }

    public interface DeletePushIdListener {
        void onResult(DeletePushIdResult result);
    }

    public class DeletePushIdResult {

        public boolean success;

        public DeletePushIdResult(boolean success) {
            this.success = success;
        }
    }

    /**
     * success mirrors the reply's result field; a missing field or non-JSON text gives false.
     */
    private DeletePushIdResult parseResult(String json){
        try{
            JSONObject obj = new JSONObject(json);
            boolean result = obj.getBoolean("result");
            return new DeletePushIdResult(result);
        }catch(Exception e){}

        return new DeletePushIdResult(false);
    }

    protected DeletePushIdResult fetch(Long... params){
        try{
            ArrayList<NameValuePair> paramPairs = new ArrayList<>();

            String message = ApiClient.postParams("push/delete_id_android/", paramPairs, context);
            if(TextUtils.isEmpty(message)){
                return new DeletePushIdResult(false);
            }
            return parseResult(message);
        }catch(Exception e){
            //何もしない
        }
        return new DeletePushIdResult(false);
    }

    /**
     * The listener must be non-null; it is called without a check.
     */
    protected void deliverResult(DeletePushIdResult result){
        super.onPostExecute(result);
        listener.onResult(result);
    }

    @Override
    protected Object doInBackground(Object[] objects) { return fetch(); }

    @Override
    protected void onPostExecute(Object result) { deliverResult((DeletePushIdResult)result); }



}
