/*
 * Fetches banner information from the server on a loader worker thread and returns it as a Result.
 * loadInBackground calls fetchBannerInfo. That method posts the optional last_get_time value and
 * passes any non-empty body to parseBannerInfo. Every failure path (an exception, an empty body or
 * unparsable JSON) yields the same Result with success false and null banners, so callers check
 * success before anything else.
 */
package com.evnera.a.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.text.TextUtils;

import com.evnera.api.ApiClient;
import com.evnera.data.model.Banner;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class BannerInfoLoader extends AsyncTaskLoader {

    /**
     * success means the response was received and parsed. result and resultCode carry the server's
     * own verdict, which can be false even when success is true.
     */
    public class Result {
        public boolean success;
        public boolean result;
        public int resultCode;
        public int aspectRatioVertical;
        public int aspectRatioHorizontal;
        public String getTime;
        public ArrayList<Banner> banners;

        public Result(boolean _success,
                      boolean _result,
                      int _resultCode,
                      int _aspectRatioVertical,
                      int _aspectRatioHorizontal,
                      String _getTime,
                      ArrayList<Banner> _banners) {

            success = _success;
            result = _result;
            resultCode = _resultCode;
            aspectRatioVertical = _aspectRatioVertical;
            aspectRatioHorizontal = _aspectRatioHorizontal;
            getTime = _getTime;
            banners = _banners;
        }
    }

    /**
     * Sent as last_get_time when non-null; a null value leaves the parameter out of the request
     * entirely.
     */
    private String lastGetTime;

    public BannerInfoLoader(Context context, String _lastGetTime) {
        super(context);
        lastGetTime = _lastGetTime;
    }

    private Result parseBannerInfo(String response) {
        try {
            JSONObject json = new JSONObject(response);
            boolean result = json.getBoolean("result");
            int resultCode = json.getInt("result_code");
            // Only result and result_code are required; the rest fall back to null or 0. For
            // example {"result":true,"result_code":0} parses to success true, both ratios 0,
            // getTime null and an empty banner list.
            String getTime = json.has("get_time") ? json.getString("get_time") : null;
            int aspectRatioVertical = json.has("aspect_ratio_vertical") ? json.getInt("aspect_ratio_vertical") : 0;
            int aspectRatioHorizontal = json.has("aspect_ratio_horizontal") ? json.getInt("aspect_ratio_horizontal") : 0;
            JSONArray jsonArray = json.has("banners") ? json.getJSONArray("banners") : null;

            ArrayList<Banner> banners = new ArrayList<Banner>();
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Entries for which Banner.fromJson returns null are skipped, so the list can
                    // be shorter than the JSON array.
                    Banner banner = Banner.fromJson(jsonArray.getJSONObject(i));
                    if (banner != null) {
                        banners.add(banner);
                    }
                }
            }

            return new Result(true, result, resultCode, aspectRatioVertical, aspectRatioHorizontal, getTime, banners);
        } catch (Exception e) {
            return new Result(false, false, 0, 0, 0, null, null);
        }
    }

    public Result fetchBannerInfo() {
        try {
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

            if (lastGetTime != null) {
                params.add(new BasicNameValuePair("last_get_time", lastGetTime));
            }

            String response = ApiClient.postParams(
                    "banner/get_banner_information/",
                    params,
                    getContext());

            // TextUtils.isEmpty is true for both null and "", so either one counts as a failure
            // without any attempt to parse it.
            if (TextUtils.isEmpty(response)) {
                return new Result(false, false, 0, 0, 0, null, null);
            } else {
                return parseBannerInfo(response);
            }
        } catch (Exception e) {
            return new Result(false, false, 0, 0, 0, null, null);
        }
    }

    @Override
    public Object loadInBackground() {
        return fetchBannerInfo();
    }
}
