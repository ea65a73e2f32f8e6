/*
 * Fetches a page of footprint records from the server. loadInBackground calls fetchFootPrints.
 * That method always asks for 120 items at the stored offset without images, and parseResponse
 * reads the reply as a top-level JSON array.
 */
package com.evnera.a.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.evnera.api.ApiClient;
import com.evnera.data.model.FootPrint;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

public class FootPrintsLoader extends AsyncTaskLoader {

    public class Result {
        public boolean success;
        public List<FootPrint> footPrints;

        public Result(boolean _success, List<FootPrint> _footPrints) {
            success = _success;
            footPrints = _footPrints;
        }
    }

    /**
     * Must be non-null; fetchFootPrints calls toString on it outside any try block.
     */
    private Integer offset;
    private static final Boolean needsImage = false;

    public FootPrintsLoader(Context context, Integer _offset) {
        super(context);

        offset = _offset;
    }

    private Result parseResponse(String response) {
        try {
            JSONArray jsonArray = new JSONArray(response);
            List<FootPrint> footPrints = new ArrayList<FootPrint>();

            for (int i = 0; i < jsonArray.length(); i++) {
                // Each entry is appended as FootPrint.fromJson returns it, with no null filtering.
                footPrints.add(FootPrint.fromJson(jsonArray.getJSONObject(i)));
            }

            return new Result(true, footPrints);
        } catch (Exception e) {
            e.printStackTrace();
            // Failure still returns an empty list instead of null. Callers can iterate footPrints
            // without a null check, but must test success to tell an error from an empty page.
            return new Result(false, new ArrayList<FootPrint>());
        }
    }

    public Result fetchFootPrints() {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("size", "120"));
        params.add(new BasicNameValuePair("offset", offset.toString()));
        params.add(new BasicNameValuePair("needs_image", needsImage.toString()));

        return parseResponse(ApiClient.postParams("foot_print/get_foot_prints/", params, getContext()));
    }

    @Override
    public Object loadInBackground() {
        return fetchFootPrints();
    }
}
