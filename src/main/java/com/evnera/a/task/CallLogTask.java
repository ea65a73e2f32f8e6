/*
 * Reports a call's seconds value to the server on a background thread and hands the parsed
 * outcome, including star counts, to a listener on the main thread. doInBackground calls fetch,
 * which posts the call id, seconds and end flag through ApiClient and parses the reply with
 * parseResult. onPostExecute casts the value back and passes it to deliverResult. Every failure
 * path ends in success false with both counts zero, so the listener never receives null.
 */
package com.evnera.a.task;

import android.content.Context;
import android.os.AsyncTask;

import com.evnera.api.ApiClient;
import com.evnera.util.app.CustomApplication;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CallLogTask extends AsyncTask {

    private Long callPhoneId;
    private Integer seconds;
    private boolean isEnd;
    private CallLogListener listener;

    /**
     * The context argument is not stored; fetch posts with the application-wide context instead.
     */
    public CallLogTask(Context context, Long callPhoneId, Integer seconds, boolean isEnd, CallLogListener listener){
        this.callPhoneId = callPhoneId;
        this.seconds = seconds;
        this.isEnd = isEnd;
        this.listener = listener;
    }

    public interface CallLogListener {
        void onResult(CallLogResult result);
    }

    public class CallLogResult {

        public boolean success;
        public int changedStarNum;
        public int starNum;

        public CallLogResult(boolean success, int changedStarNum, int starNum) {
            this.success = success;
            this.changedStarNum = changedStarNum;
            this.starNum = starNum;
        }
    }

    /**
     * change_star_num is optional and defaults to 0, but result and star_num are required. If
     * either is missing, or the text is not JSON, the exception is logged and the zeroed failure
     * result is returned. For example, {"result":true,"star_num":5} yields true, 0, 5.
     */
    private CallLogResult parseResult(String json){
        try{
            JSONObject obj = new JSONObject(json);
            boolean result = obj.getBoolean("result");
            int change_star_num = 0;
            if(obj.has("change_star_num")){
                change_star_num = obj.getInt("change_star_num");
            }
            int star_num = obj.getInt("star_num");

            return new CallLogResult(result, change_star_num, star_num);

        }catch(Exception e){
            e.printStackTrace();
        }
        return new CallLogResult(false, 0, 0);
    }

    /**
     * A null callPhoneId or seconds throws on toString and leaves res null, so the check below
     * supplies the failure result.
     */
    protected CallLogResult fetch(Long... params){
        CallLogResult res = null;
        try{
            ArrayList<NameValuePair> paramPairs = new ArrayList<>();
            paramPairs.add(new BasicNameValuePair("call_phone_id", callPhoneId.toString()));
            paramPairs.add(new BasicNameValuePair("seconds", seconds.toString()));
            paramPairs.add(new BasicNameValuePair("is_end", isEnd ? "1" : "0"));

            String message = ApiClient.postParams("call_phone/send_call_phone_log/", paramPairs, CustomApplication.appContext);
            res = parseResult(message);
        }catch(Exception e){
            //何もしない
        }
        if(res == null) {
            res = new CallLogResult(false,0,0);
        }
        return res;
    }

    /**
     * A null listener is allowed; the result is then dropped.
     */
    protected void deliverResult(CallLogResult result){
        super.onPostExecute(result);
        if(listener != null){
            listener.onResult(result);
        }
    }

    @Override
    protected Object doInBackground(Object[] objects) { return fetch(); }

    @Override
    protected void onPostExecute(Object result) { deliverResult((CallLogResult)result); }

}
