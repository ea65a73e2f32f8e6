/*
 * Asks the server for the beginner bonus campaign and maps the reply onto a PurchaseOffer.
 * loadInBackground calls fetchBeginnerBonus, which always posts os_type 2. The body goes straight
 * to parseResponse with no emptiness check, so an empty body fails inside the JSON parse and
 * returns success false with a null offer.
 */
package com.evnera.a.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.google.gson.Gson;
import com.evnera.api.ApiClient;
import com.evnera.data.model.PurchaseOffer;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class BeginnerBonusLoader extends AsyncTaskLoader {
    public class Result {
        public boolean success;
        public PurchaseOffer beginnerBonus;

        public Result(boolean _success, PurchaseOffer _beginnerBonus) {
            success = _success;
            beginnerBonus = _beginnerBonus;
        }
    }

    public BeginnerBonusLoader(Context context) {
        super(context);
    }

    private Result parseResponse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            // success here is the server's result flag itself; a missing result key throws and
            // ends in the failure Result.
            boolean success = json.getBoolean("result");

            // Gson maps the whole top-level object, so the offer's fields are read from the same
            // level as result.
            PurchaseOffer beginnerBonus = new Gson().fromJson(response, PurchaseOffer.class);
            return new Result(success, beginnerBonus);
        } catch (Exception e) {
            e.printStackTrace();
            return new Result(false, null);
        }
    }

    public Result fetchBeginnerBonus() {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("os_type", "2"));

        return parseResponse(ApiClient.postParams(
                "product/get_beginner_bonus_campaign/", params, getContext()));
    }

    @Override
    public Object loadInBackground() {
        return fetchBeginnerBonus();
    }

}
