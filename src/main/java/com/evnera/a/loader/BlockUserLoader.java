/*
 * Posts a block request for one user id to the API on the loader's background thread and reduces
 * the reply to a single success flag. blockUser builds the one blockid parameter, sends it, and
 * hands any non-empty body to parseResult. loadInBackground returns that result as a plain Object,
 * so callers cast it to BlockResult.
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

public class BlockUserLoader extends AsyncTaskLoader {
    /**
     * Nullable: a null id makes blockUser return failure without any network call.
     */
    private Long blockUserId;

    public BlockUserLoader(Context context, Long blockUserId) {
        super(context);
        this.blockUserId = blockUserId;
    }

    private BlockResult parseResult(String str) {
        try {
            // Success needs "result" to be boolean true. A missing key, a non-boolean value or
            // malformed JSON throws and lands in the catch as failure.
            if (new JSONObject(str).getBoolean("result")) {
                return new BlockResult(true);
            }
            return new BlockResult(false);
        } catch (Exception e) {
            return new BlockResult(false);
        }
    }

    public BlockResult blockUser() {
        try {
            ArrayList<NameValuePair> params = new ArrayList<>();
            if (this.blockUserId != null) {
                params.add(new BasicNameValuePair("blockid", this.blockUserId.toString()));
                String response = ApiClient.postParams("user/block/", params, getContext());
                if (TextUtils.isEmpty(response)) {
                    return new BlockResult(false);
                }
                return parseResult(response);
            }
            // Thrown only to reach the catch below, so a null id produces the same failure result
            // as a network error.
            throw new InvalidParameterException("blockUserId is null.");
        } catch (Exception e) {
            return new BlockResult(false);
        }
    }

    @Override
    public Object loadInBackground() {
        return blockUser();
    }

    public class BlockResult {
        public boolean success;

        public BlockResult(boolean success) {
            this.success = success;
        }
    }
}
