/*
 * Sends a chat message to another user and returns the stored message and a star count from the
 * reply. loadInBackground calls sendMessage, which checks toId, posts to_id and the text, and
 * passes a non-empty body to parseResponse. Every error, including a null toId, collapses into
 * success false with null fields.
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

public class SendMessageLoader extends AsyncTaskLoader {

    public class Result {
        public boolean success;
        public Message chatMessage;
        /**
         * The reply's star_num value, boxed so that a failure can leave it null.
         */
        public Integer starNum;

        public Result(boolean _success, Message _chatMessage, Integer _starNum) {
            success = _success;
            chatMessage = _chatMessage;
            starNum = _starNum;
        }
    }

    private Long toId;
    private String message;

    public SendMessageLoader(Context context, Long _toId, String _message) {
        super(context);

        toId = _toId;
        message = _message;
    }

    private Result parseResponse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            boolean result = json.getBoolean("result");

            // success is true only when result is true and both the Message object and star_num
            // parse. If either is missing, the reply becomes the failure Result even though the
            // server reported true.
            if (!result) return new Result(false, null, null);

            JSONObject jsonChatMessage = json.getJSONObject("Message");
            Message chatMessage = Message.fromJson(jsonChatMessage);
            Integer starNum = json.getInt("star_num");

            return new Result(true, chatMessage, starNum);
        } catch (Exception e) {
            return new Result(false, null, null);
        }
    }

    public Result sendMessage() {
        try {
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

            // Throwing here lands in the catch below, so a null toId returns failure without any
            // request being made.
            if (toId == null) {
                throw new InvalidParameterException("toId is null.");
            }
            params.add(new BasicNameValuePair("to_id", toId.toString()));
            params.add(new BasicNameValuePair("message", message));

            String response = ApiClient.postParams(
                    "chat/send_message/",
                    params,
                    getContext());

            if (TextUtils.isEmpty(response)) {
                return new Result(false, null, null);
            } else {
                return parseResponse(response);
            }
        } catch (Exception e) {
            return new Result(false, null, null);
        }
    }

    @Override
    public Object loadInBackground() {
        return sendMessage();
    }
}
