/*
 * Fetches information about the caller from the server in the background and delivers it to a
 * listener on the main thread. fetch posts an empty parameter list, which ApiClient fills with its
 * default device fields. parseCallerInfo builds a CallInfo from the whole top-level reply object
 * through CallInfo.fromJson. Any failure gives success false with a null callerInfo.
 */
package com.evnera.a.task;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.evnera.api.ApiClient;
import com.evnera.data.model.CallInfo;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class CallerInfoTask extends AsyncTask {

    private Context context;
    private CallerInfoListener listener;

    public CallerInfoTask(Context context, CallerInfoListener listener){
        this.context = context;
        this.listener = listener;
    }

    public interface CallerInfoListener {
        void onResult(CallerInfoResult result);
    }

    public class CallerInfoResult {

        public boolean success;
        public CallInfo callerInfo;

        public CallerInfoResult(boolean success, CallInfo callerInfo) {
            this.success = success;
            this.callerInfo = callerInfo;
        }
    }

    /**
     * The CallInfo is built only when result is true. Whatever fromJson returns is wrapped with
     * success true, while an exception from it yields the failure value.
     */
    private CallerInfoResult parseCallerInfo(String json){
        try{
            JSONObject obj = new JSONObject(json);
            boolean result = obj.getBoolean("result");

            if(result){
                CallInfo callerInfo = CallInfo.fromJson(obj);
                return new CallerInfoResult(true,callerInfo);
            }
        }catch(Exception e){}

        return new CallerInfoResult(false, null);
    }

    protected CallerInfoResult fetch(Long... params){
        try{
            ArrayList<NameValuePair> paramPairs = new ArrayList<>();

            String message = ApiClient.postParams("call_phone/get_caller_info", paramPairs, context);
            if(TextUtils.isEmpty(message)){
                return new CallerInfoResult(false, null);
            }
            return parseCallerInfo(message);
        }catch(Exception e){
            //何もしない
        }
        return new CallerInfoResult(false, null);
    }

    /**
     * The listener must be non-null; it is called without a check.
     */
    protected void deliverResult(CallerInfoResult result){
        super.onPostExecute(result);
        listener.onResult(result);
    }

    @Override
    protected Object doInBackground(Object[] objects) { return fetch(); }

    @Override
    protected void onPostExecute(Object result) { deliverResult((CallerInfoResult)result); }

}
