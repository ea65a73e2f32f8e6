/*
 * Asks the server whether the stored idfa value exists and whether it is banned. loadInBackground
 * calls checkIdfaExists, which posts idfa to the exist endpoint and hands a non-empty body to
 * parseResponse.
 */
package com.evnera.a.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.text.TextUtils;

import com.evnera.api.ApiClient;

import java.security.InvalidParameterException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class IdfaExistLoader extends AsyncTaskLoader {
    /**
     * There are three outcomes. After any error, success is false. When the server's result is
     * false, success is true and exists is false. Otherwise exists is true and banned is as sent,
     * defaulting to false when the key is absent.
     */
    public class Result {
        public boolean success;
        public boolean exists;
        public boolean banned;

        public Result(boolean _success, boolean _exists, boolean _banned) {
            success = _success;
            exists = _exists;
            banned = _banned;
        }
    }

    private String idfa;

    public IdfaExistLoader(Context context, String _idfa) {
        super(context);

        idfa = _idfa;
    }

    private Result parseResponse(String response) {
        try {
            JSONObject json = new JSONObject(response);

            boolean result = json.getBoolean("result");
            // A false result returns before banned is read, so banned is always false whenever
            // exists is false.
            if (!result) return new Result(true, false, false);

            boolean banned = json.has("banned")? json.getBoolean("banned"): false;

            return new Result(true, true, banned);
        } catch (Exception e) {
            return new Result(false, false, false);
        }
    }

    public Result checkIdfaExists() {
        try {
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

            // A null idfa throws inside the try, so it ends in the same failure Result as a
            // network error rather than escaping the loader.
            if (idfa == null) {
                throw new InvalidParameterException("idfa is null.");
            }
            params.add(new BasicNameValuePair("idfa", idfa));

            String response = ApiClient.postParams(
                    "user/exist_idfa/",
                    params,
                    getContext());

            if (TextUtils.isEmpty(response)) {
                return new Result(false, false, false);
            } else {
                return parseResponse(response);
            }
        } catch (Exception e) {
            return new Result(false, false, false);
        }
    }

    @Override
    public Object loadInBackground() {
        return checkIdfaExists();
    }
}
