/*
 * Fetches the prefecture list for one country as a top-level JSON array. Because it extends
 * CachingLoader, the list is loaded once and redelivered on later starts until the content
 * changes. fetchPrefectures posts countryid and passes a non-empty body to parseResponse.
 * parseResponse drops entries for which Prefecture.fromJson returns null.
 */
package com.evnera.a.loader;

import android.content.Context;
import android.text.TextUtils;

import com.evnera.api.ApiClient;
import com.evnera.data.model.Prefecture;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

public class PrefectureLoader extends CachingLoader {

    /**
     * success true with an empty list means the array parsed but held no usable entries.
     */
    public class Result {
        public boolean success;
        public ArrayList<Prefecture> prefectures;

        public Result(boolean _success, ArrayList<Prefecture> _prefectures) {
            success = _success;
            prefectures = _prefectures;
        }
    }


    /**
     * A null value makes toString throw inside the try block of fetchPrefectures, which yields
     * success false rather than a crash.
     */
    private Long countryId;

    public PrefectureLoader(Context context, Long _countryId) {
        super(context);

        countryId = _countryId;
    }

    private Result parseResponse(String response) {
        try {
            JSONArray jsonArray = new JSONArray(response);
            ArrayList<Prefecture> prefectures = new ArrayList<Prefecture>();

            for (int i = 0; i < jsonArray.length(); i++) {
                Prefecture prefecture = Prefecture.fromJson(jsonArray.getJSONObject(i));
                if (prefecture != null) {
                    prefectures.add(prefecture);
                }
            }

            return new Result(true, prefectures);
        } catch (Exception e) {
            // Failure gives a null list, so check success before reading prefectures.
            return new Result(false, null);
        }
    }

    public Result fetchPrefectures() {
        try {
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

            params.add(new BasicNameValuePair("countryid", countryId.toString()));

            String response = ApiClient.postParams(
                    "data/prefectures",
                    params,
                    getContext());

            // A null or empty body counts as a failure without parsing.
            if (TextUtils.isEmpty(response)) {
                return new Result(false, null);
            } else {
                return parseResponse(response);
            }
        } catch (Exception e) {
            return new Result(false, null);
        }
    }

    @Override
    public Object loadInBackground() {
        return fetchPrefectures();
    }
}
