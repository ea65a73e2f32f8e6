/*
 * Fetches a page of board messages as feed items on a loader worker thread. The constructor stores
 * optional filters and paging values. fetchBoardMessages turns the non-null ones into POST
 * parameters, calls the board messages endpoint and hands a non-empty body to parseResponse. Any
 * exception, empty body or parse error yields success false with a null list.
 */
package com.evnera.a.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.text.TextUtils;

import com.evnera.api.ApiClient;
import com.evnera.data.model.FeedItem;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

public class BoardMessagesLoader extends AsyncTaskLoader {

    /**
     * success is true only when the body parsed as a JSON array; an empty array gives success true
     * with an empty list.
     */
    public class Result {
        public boolean success;
        public ArrayList<FeedItem> boardMessages;

        public Result (boolean _success, ArrayList<FeedItem> _boardMessages) {
            success = _success;
            boardMessages = _boardMessages;
        }
    }

    private Long prefectureId;
    private Long areaId;
    private Integer genderType;
    private String size;
    private Integer limit;
    private Integer offset;
    /**
     * Always sent as needs_image=false; it is not a constructor option.
     */
    private static final Boolean needsImage = false;

    public BoardMessagesLoader(Context context,
                               Long _prefectureId,
                               Long _areaId,
                               Integer _genderType,
                               String _size,
                               Integer _limit,
                               Integer _offset) {

        super(context);
        prefectureId = _prefectureId;
        areaId = _areaId;
        genderType = _genderType;
        size = _size;
        limit = _limit;
        offset = _offset;
    }

    /**
     * Expects a top-level JSON array; items for which FeedItem.fromJson returns null are dropped.
     */
    private Result parseResponse(String response) {
        try {
            JSONArray jsonArray = new JSONArray(response);
            ArrayList<FeedItem> boardMessages = new ArrayList<FeedItem>();

            for (int i = 0; i < jsonArray.length(); i++) {
                FeedItem item = FeedItem.fromJson(jsonArray.getJSONObject(i));
                if (item != null) {
                    boardMessages.add(item);
                }
            }

            return new Result(true, boardMessages);
        } catch (Exception e) {
            // Failure returns null rather than an empty list, so callers must check success before
            // reading boardMessages.
            return new Result(false, null);
        }
    }

    public Result fetchBoardMessages() {
        try {
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

            // Each filter is sent only when non-null. For example genderType 1, limit 20 and
            // everything else null produces gendertype=1, limit=20 and needs_image=false.
            if (genderType != null) {
                params.add(new BasicNameValuePair("gendertype", genderType.toString()));
            }
            if (areaId != null) {
                params.add(new BasicNameValuePair("areaid", areaId.toString()));
            }
            if (prefectureId != null) {
                params.add(new BasicNameValuePair("prefectureid", prefectureId.toString()));
            }
            if (limit != null) {
                params.add(new BasicNameValuePair("limit", limit.toString()));
            }
            if (offset != null) {
                params.add(new BasicNameValuePair("offset", offset.toString()));
            }
            if (size != null) {
                params.add(new BasicNameValuePair("size", size.toString()));
            }

            params.add(new BasicNameValuePair("needs_image", needsImage.toString()));


            String response = ApiClient.postParams(
                    "board/board_messages/",
                    params,
                    getContext());

            // A null or empty body skips parsing and counts as a failure.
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
        return fetchBoardMessages();
    }
}
