/*
 * Fetches a page of a user's personal board messages, using a lastId cursor. Because it extends
 * CachingLoader, a restarted loader redelivers the cached Result instead of posting again.
 * fetchMessages sends limit, userId and lastId when non-null and passes a non-empty body to
 * parseResponse. Every failure path gives success false with null messages and a null lastId.
 */
package com.evnera.a.loader;

import android.content.Context;
import android.text.TextUtils;

import com.evnera.api.ApiClient;
import com.evnera.data.model.BoardMessage;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class PersonalBoardMessageLoader extends CachingLoader {
    public class Result {
        public boolean success;
        public ArrayList<BoardMessage> messages;
        /**
         * Cursor taken from the reply's lastId key; null when the page was empty.
         */
        public Long lastId;

        public Result(boolean _success, ArrayList<BoardMessage> _messages, Long _lastId) {
            success = _success;
            messages = _messages;
            lastId = _lastId;
        }
    }

    private Long userId;
    private Integer limit;
    /**
     * Sent as lastId when non-null. The parseResponse local of the same name is the reply's
     * cursor, not this field.
     */
    private Long lastId;

    public PersonalBoardMessageLoader(Context context, Long _userId, Integer _limit, Long _lastId) {
        super(context);

        userId = _userId;
        lastId = _lastId;
        limit = _limit;
    }

    private Result parseResponse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            boolean result = json.getBoolean("result");

            // A false server result is reported as success false, with no separate flag for the
            // server's verdict.
            if (!result) return new Result(false, null, null);

            JSONArray jsonArray = json.getJSONArray("boardMessageList");
            ArrayList<BoardMessage> messages = new ArrayList<BoardMessage>();
            for (int i = 0; i < jsonArray.length(); i++) {
                BoardMessage message = BoardMessage.fromJson(jsonArray.getJSONObject(i));
                if (message != null) {
                    messages.add(message);
                }
            }

            // lastId is read only when at least one message survived parsing, and then a missing
            // lastId key throws and fails the whole reply. An empty boardMessageList gives success
            // true, an empty list and a null lastId.
            Long lastId = null;
            if (!messages.isEmpty()) {
                lastId = json.getLong("lastId");
            }

            return new Result(true, messages, lastId);
        } catch (Exception e) {
            return new Result(false, null, null);
        }
    }

    public Result fetchMessages() {
        try {
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

            if (limit != null) {
                params.add(new BasicNameValuePair("limit", limit.toString()));
            }

            if (userId != null) {
                params.add(new BasicNameValuePair("userId", userId.toString()));
            }

            if (lastId != null) {
                params.add(new BasicNameValuePair("lastId", lastId.toString()));
            }

            String response = ApiClient.postParams(
                    "board/get_personal_board_message/",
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
        return fetchMessages();
    }
}
