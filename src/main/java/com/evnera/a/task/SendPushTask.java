/*
 * Sends a push message to one recipient through the server and reports whether the server accepted
 * it. The text and recipient id are captured at construction. fetch posts them as message and
 * to_id in the background, and parseResult reads the result flag. deliverResult forwards the
 * outcome to the listener only if one was given.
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

public class SendPushTask extends AsyncTask {

    private Context context;
    private SendPushListener listener;
    private String message;
    private Long toId;

    public SendPushTask(Context context, String message, Long toId, SendPushListener listener){
        this.context = context;
        this.message = message;
        this.toId = toId;
        this.listener = listener;
    }

    public interface SendPushListener {
        void onResult(SendPushResult result);
    }

    public class SendPushResult {

        public boolean success;

        public SendPushResult(boolean success) {
            this.success = success;
        }
    }

    /**
     * success mirrors the reply's result field; a missing field or non-JSON text gives false.
     */
    private SendPushResult parseResult(String json){
        try{
            JSONObject obj = new JSONObject(json);
            boolean result = obj.getBoolean("result");
            return new SendPushResult(result);
        }catch(Exception e){}

        return new SendPushResult(false);
    }

    /**
     * A null toId throws on toString and ends in the failure result without any request being
     * sent. An empty response is also reported as failure.
     */
    protected SendPushResult fetch(Long... params){
        try{
            ArrayList<NameValuePair> paramPairs = new ArrayList<>();
            paramPairs.add(new BasicNameValuePair("message", message));
            paramPairs.add(new BasicNameValuePair("to_id", toId.toString()));

            String response = ApiClient.postParams("push/send_push/", paramPairs, context);
            if(TextUtils.isEmpty(response)){
                return new SendPushResult(false);
            }
            return parseResult(response);
        }catch(Exception e){
            //何もしない
        }
        return new SendPushResult(false);
    }

    /**
     * A null listener is allowed; the result is then dropped.
     */
    protected void deliverResult(SendPushResult result){
        super.onPostExecute(result);
        if(listener != null){
            listener.onResult(result);
        }
    }

    @Override
    protected Object doInBackground(Object[] objects) { return fetch(); }

    @Override
    protected void onPostExecute(Object result) { deliverResult((SendPushResult)result); }



}
