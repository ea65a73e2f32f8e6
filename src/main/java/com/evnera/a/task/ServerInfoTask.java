/*
 * Fetches server-side settings for the running app version and hands them to a listener as a
 * ServerInformation. fetch posts the version name as app_version and leaves parsing to
 * ServerInformation.parse. On an empty reply or any exception it builds a fallback instance whose
 * first argument is false and whose other fields are null, false or empty. deliverResult then
 * calls the listener on the main thread.
 */
package com.evnera.a.task;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.evnera.api.ApiClient;
import com.evnera.a.loader.ServerInfoLoader.ServerInformation;
import com.evnera.util.date.AppVersion;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ServerInfoTask extends AsyncTask {

    private Context context;
    private ServerInfoListener listener;

    public ServerInfoTask(Context context, ServerInfoListener listener){
        this.context = context;
        this.listener = listener;
    }

    public interface ServerInfoListener {
        void onResult(ServerInformation info);
    }

    /**
     * Because app_version is set here, ApiClient keeps this value instead of adding its own. Both
     * come from AppVersion.getVersionName, but here the lookup uses this task's context.
     */
    protected ServerInformation fetch(Long... params){
        try{
            ArrayList<NameValuePair> paramPairs = new ArrayList<NameValuePair>();
            String currentVersion = AppVersion.getVersionName(context);
            paramPairs.add(new BasicNameValuePair("app_version", currentVersion));

            String serverInfo = ApiClient.postParams("server/informations_android", paramPairs, context);
            if(TextUtils.isEmpty(serverInfo)){
                return new ServerInformation(false, null, null, null, null, null, null, false, "", "", null, null);
            }
            return ServerInformation.parse(serverInfo);
        }catch(Exception e){
            //何もしない
        }
        return new ServerInformation(false, null, null, null, null, null, null, false, "", "", null, null);
    }

    /**
     * The listener must be non-null; it is called without a check.
     */
    protected void deliverResult(ServerInformation result){
        super.onPostExecute(result);
        listener.onResult(result);
    }

    @Override
    protected Object doInBackground(Object[] objects) { return fetch(); }
    @Override
    protected void onPostExecute(Object result) { deliverResult((ServerInformation)result); }
}
