/*
 * Sends requests to the backend API and returns the raw response body as a string. Name/value
 * pairs are turned into a JSON object and posted through postJsonWithTimeout. That method also
 * fills in app, device and OS fields the caller has not set. uploadImage instead posts a multipart
 * body carrying a PNG. Every request carries the session token and a language header, and any
 * exception is logged and returned as null, so callers must treat null or empty text as failure.
 */
package com.evnera.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import com.evnera.ads.UserSession;
import com.evnera.util.app.CustomApplication;
import com.evnera.util.date.AppVersion;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ApiClient {

    /**
     * A missing session token is sent as an empty header value, not omitted.
     */
    private static String getToken(){
        String token = (new UserSession()).getToken();
        if(token == null){
            return "";
        }
        return token;
    }

    // The system property evnera.api.url, when set, replaces the base URL (e.g. a local server).
    private static String buildUrl(String path) {
        return System.getProperty("evnera.api.url", "https://service.example/api/0.1/") + path;
    }

    /**
     * The context is not forwarded and no timeout is passed, so the client's default connection
     * timeout applies.
     */
    public static String postParams(String path, ArrayList<NameValuePair> params, Context context){
        return postParamsWithTimeout(path, params, null, null);
    }

    /**
     * Each pair becomes a string-valued JSON entry. A later pair with the same name replaces an
     * earlier one, and a pair whose put fails is skipped. A null list posts only the defaults. The
     * context parameter is unused.
     */
    public static String postParamsWithTimeout(String path, ArrayList<NameValuePair> params, Context context, Integer timeout){
        JSONObject jsonParam = new JSONObject();
        if(params != null){
            for (NameValuePair paramPair : params) {
                try {
                    jsonParam.put(paramPair.getName(), paramPair.getValue());
                } catch (Exception e) {
                }
            }
        }
        return postJsonWithTimeout(path, jsonParam, timeout);
    }

    /**
     * The bitmap is PNG-encoded in memory and sent as the part named file with filename image.png.
     * Every text part is labelled application/json in UTF-8. Unlike the JSON path, this adds no
     * default fields and sets no timeout. A null bitmap throws, so the method returns null.
     */
    public static String uploadImage(String path, ArrayList<NameValuePair> params, Bitmap bitmap, Context context){
        String url = buildUrl(path);
        try {

            HttpPost httppost = new HttpPost(url);

            DefaultHttpClient httpclient = new DefaultHttpClient();

            MultipartEntityBuilder multipartEntity = MultipartEntityBuilder.create();

            multipartEntity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

            multipartEntity.setCharset(Charset.forName("UTF-8"));

            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);

            byte[] data = bos.toByteArray();

            ContentType imageContentType = ContentType.create("image/png");

            multipartEntity.addBinaryBody("file", data, imageContentType, "image.png");

            ContentType stringContentType = ContentType.create("application/json", "UTF-8");

            if(params != null){
                for (NameValuePair paramPair : params) {
                    try {
                        multipartEntity.addTextBody(paramPair.getName(), paramPair.getValue(), stringContentType);
                    } catch (Exception e) {
                    }
                }
            }

            httppost.setEntity(multipartEntity.build());

            httppost.setHeader("X-StarBeeToken", getToken());
            httppost.setHeader("X-Language", getLanguage());

            HttpResponse response = httpclient.execute(httppost);

            HttpEntity resEntity = response.getEntity();

            return EntityUtils.toString(resEntity, "UTF-8");

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String postJson(String path, JSONObject jsonParam){
        return postJsonWithTimeout(path, jsonParam, null);
    }

    /**
     * The timeout, in milliseconds, limits only connection setup. The caller's jsonParam object
     * gets the default keys added in place.
     */
    public static String postJsonWithTimeout(String path, JSONObject jsonParam, Integer timeout){

        String url = buildUrl(path);
        try {

            HttpPost httppost = new HttpPost(url);

            DefaultHttpClient httpclient = new DefaultHttpClient();
            if(timeout != null) {
                HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), timeout);
            }

            if(jsonParam == null){
                jsonParam = new JSONObject();
            }

            // Each default is added only when its key is absent, so a caller can override any of
            // them, as ServerInfoTask does with app_version.
            if(!jsonParam.has("app_version")){
                jsonParam.put("app_version", AppVersion.getVersionName(CustomApplication.appContext));
            }

            if(!jsonParam.has("project_id")){
                jsonParam.put("project_id", "6");
            }

            if(!jsonParam.has("os_type")){
                jsonParam.put("os_type", "2");
            }

            if(!jsonParam.has("device_name")){
                jsonParam.put("device_name", Build.DEVICE);
            }

            if(!jsonParam.has("os_version")){
                // os_version goes out as the numeric API level, not as text.
                jsonParam.put("os_version", Build.VERSION.SDK_INT);
            }

            StringEntity se = new StringEntity(jsonParam.toString(), "UTF-8");

            httppost.setEntity(se);

            httppost.setHeader("Accept", "application/json");
            httppost.setHeader("Content-Type","application/json");
            httppost.setHeader("X-StarBeeToken", getToken());
            httppost.setHeader("X-Language", getLanguage());

            //Execute
            HttpResponse response = httpclient.execute(httppost);

            HttpEntity resEntity = response.getEntity();

            // The body is returned whatever the HTTP status, so callers parse error replies like
            // any other text.
            return EntityUtils.toString(resEntity, "UTF-8");

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The language header is fixed and does not follow the device locale.
     */
    private static String getLanguage(){
        return "ja_JP";
    }

}
