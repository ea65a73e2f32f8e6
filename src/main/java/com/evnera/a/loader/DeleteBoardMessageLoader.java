/*
 * Posts to the personal board message delete endpoint with no parameters and reports the outcome
 * as a single flag. loadInBackground calls deleteBoardMessage, which makes the call and hands a
 * non-empty body to parseResponse. Any exception or empty body gives false.
 */
package com.evnera.a.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.text.TextUtils;

import com.evnera.api.ApiClient;

import org.json.JSONObject;

public class DeleteBoardMessageLoader extends AsyncTaskLoader {

    /**
     * result is false both when the server refuses and when the call or parse fails, so the two
     * cases cannot be told apart.
     */
    public class Result {
        public boolean result;

        public Result(boolean _result) {
            result = _result;
        }
    }

    public DeleteBoardMessageLoader(Context context) {
        super(context);
    }

    private Result parseResponse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            boolean result = json.getBoolean("result");

            return new Result(result);
        } catch (Exception e) {
            return new Result(false);
        }
    }

    public Result deleteBoardMessage() {
        try {
            String response = ApiClient.postParams(
                    "board/delete_personal_board_message/",
                    null,
                    getContext());

            if (TextUtils.isEmpty(response)) {
                return new Result(false);
            } else {
                return parseResponse(response);
            }
        } catch (Exception e) {
            return new Result(false);
        }
    }

    @Override
    public Object loadInBackground() {
        return deleteBoardMessage();
    }
}
