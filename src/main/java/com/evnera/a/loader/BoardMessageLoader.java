/*
 * Sends one message to an area's board in the background and reports only whether the server
 * accepted it. loadInBackground calls sendBoardMessage, which checks its inputs, posts them and
 * passes the reply text to parseResult. Every failure on that path becomes a SendResult whose
 * success is false: bad input, an empty reply or unparseable JSON.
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

/**
 * Posts a board message to an area. prefectureId is stored but not sent.
 */
public class BoardMessageLoader extends AsyncTaskLoader<BoardMessageLoader.SendResult> {

	private Long prefectureId;
	private Long areaId;
	private String message;

	public BoardMessageLoader(Context context, Long prefectureId, Long areaId, String message) {
		super(context);
		this.prefectureId = prefectureId;
		this.areaId = areaId;
		this.message = message;
	}

	/**
	 * Carries the outcome; success is true only when the reply has a "result" key whose value is
	 * true.
	 */
	public class SendResult {

		public boolean success;

		public SendResult(boolean success) {
			this.success = success;
		}
	}

	private SendResult parseResult(String result) {
		try {
			JSONObject json = new JSONObject(result);
			// A reply without "result" fails here; a present but non-boolean value throws and
			// reaches the same false result through the catch.
			if (!json.has("result")) {
				return new SendResult(false);
			}

			Boolean success = json.getBoolean("result");
			return new SendResult(success);
		} catch (Exception e) {
			return new SendResult(false);
		}
	}

	public SendResult sendBoardMessage() {
		try {
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			if (areaId != null) {
				params.add(new BasicNameValuePair("areaid", areaId.toString()));
			}
			else {
				// Thrown only to be caught below, so a null areaId yields SendResult(false)
				// without any network call.
				throw new InvalidParameterException("areaId is null.");
			}

			// TextUtils.isEmpty rejects both null and "", so a blank message also ends as a failed
			// result.
			if (!TextUtils.isEmpty(message)) {
				params.add(new BasicNameValuePair("message", message));
			}
			else {
				throw new InvalidParameterException("message is empty.");
			}

			String result = ApiClient.postParams("board/send_board_message/", params, getContext());
			// An empty or null reply is treated as a failure before any JSON parsing is tried.
			if (TextUtils.isEmpty(result)) {
				return new SendResult(false);
			}

			return parseResult(result);
		} catch (Exception e) {
			return new SendResult(false);
		}
	}

	@Override
	public SendResult loadInBackground() {
		return sendBoardMessage();
	}
}
