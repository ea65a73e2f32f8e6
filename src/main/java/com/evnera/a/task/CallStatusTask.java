/*
 * Asks the server for a call's current status on a background thread and delivers it to a listener
 * on the main thread. fetch posts only call_phone_id and hands a non-empty reply to parseStatus.
 * onPostExecute then passes the result to deliverResult. An empty reply, any exception, or a
 * result of false all give success false with status 0.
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

public class CallStatusTask extends AsyncTask {

    private long callPhoneId;
    private Context context;
    private CallStatusListener listener;

    public CallStatusTask(Context context, long callPhoneId, CallStatusListener listener){
        this.context = context;
        this.callPhoneId = callPhoneId;
        this.listener = listener;
    }

    public interface CallStatusListener {
        void onResult(CallStatusResult result);
    }

    public class CallStatusResult {

        public boolean success;
        public int status;

        public CallStatusResult(boolean success, int status) {
            this.success = success;
            this.status = status;
        }
    }

    /**
     * status is read only when result is true. A true result without an integer status throws and
     * falls through to the failure value, so status 0 alone does not tell success from failure;
     * check success.
     */
    private CallStatusResult parseStatus(String json){
        try{
            JSONObject obj = new JSONObject(json);
            boolean result = obj.getBoolean("result");

            if(result){
                int status = obj.getInt("status");
                return new CallStatusResult(true, status);
            }
        }catch(Exception e){}

        return new CallStatusResult(false, 0);
    }

    protected CallStatusResult fetch(Long... params){
        try{
            ArrayList<NameValuePair> paramPairs = new ArrayList<>();
            paramPairs.add(new BasicNameValuePair("call_phone_id", String.valueOf(callPhoneId)));

            String message = ApiClient.postParams("call_phone/get_call_phone_status", paramPairs, context);
            if(TextUtils.isEmpty(message)){
                return new CallStatusResult(false, 0);
            }
            return parseStatus(message);
        }catch(Exception e){
            //何もしない
        }
        return new CallStatusResult(false, 0);
    }

    /**
     * The listener must be non-null, because it is called without a check.
     */
    protected void deliverResult(CallStatusResult result){
        super.onPostExecute(result);
        listener.onResult(result);
    }

    @Override
    protected Object doInBackground(Object[] objects) { return fetch(); }

    @Override
    protected void onPostExecute(Object result) { deliverResult((CallStatusResult)result); }

}
