/*
 * Sends a wink to another user and returns the message the server records for it. loadInBackground
 * calls sendWink, which checks toId, posts to_id and passes a non-empty body to parseResponse.
 * Errors, a null toId and a false server result all give success false with a null wink.
 */
package com.evnera.a.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.text.TextUtils;

import com.evnera.api.ApiClient;
import com.evnera.model.message2.Message;

import java.security.InvalidParameterException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SendWinkLoader extends AsyncTaskLoader {

    /**
     * wink holds whatever Message.fromJson returns for the reply's Message object.
     */
    public class Result {
        public boolean success;
        public Message wink;

        public Result(boolean _success, Message _wink) {
            success = _success;
            wink = _wink;
        }
    }

    private Long toId;

    public SendWinkLoader(Context context, Long _toId) {
        super(context);

        toId = _toId;
    }

    private Result parseResponse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            boolean result = json.getBoolean("result");

            if (!result) return new Result(false, null);

            // Even with result true, a missing Message object throws and yields the failure
            // Result.
            JSONObject jsonChatMessage = json.getJSONObject("Message");
            Message wink = Message.fromJson(jsonChatMessage);

            return new Result(true, wink);
        } catch (Exception e) {
            return new Result(false, null);
        }
    }

    public Result sendWink() {
        try {
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

            // Thrown inside the try, so a null toId returns failure before any request is made.
            if (toId == null) {
                throw new InvalidParameterException("toId is null.");
            }
            params.add(new BasicNameValuePair("to_id", toId.toString()));

            String response = ApiClient.postParams(
                    "chat/send_wink/",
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
        return sendWink();
    }
}
