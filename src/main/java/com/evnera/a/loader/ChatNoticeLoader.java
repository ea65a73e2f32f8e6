/*
 * Sends a call-phone notice to one user and, on a confirmed reply, starts a push carrying the
 * returned message text. sendNotice posts only the recipient id. parseResult then needs a true
 * "result" and a "Message" object that Message.fromJson can turn into a message; anything else
 * yields a failed NoticeResult with a null message.
 */
package com.evnera.a.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.evnera.api.ApiClient;
import com.evnera.a.task.SendPushTask;
import com.evnera.model.message2.Message;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ChatNoticeLoader extends AsyncTaskLoader<ChatNoticeLoader.NoticeResult> {

	private Long toUserId;

	public ChatNoticeLoader(Context context, Long toUserId) {
		super(context);
		this.toUserId = toUserId;
	}

	public NoticeResult sendNotice() {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		// A null toUserId throws here, outside any catch, and surfaces from loadInBackground.
		params.add(new BasicNameValuePair("to_id", toUserId.toString()));

		String result = ApiClient.postParams("chat/send_call_phone_notice", params, getContext());
		return parseResult(result);
	}

	private NoticeResult parseResult(String result) {
		try {
			JSONObject json = new JSONObject(result);
			boolean success = json.getBoolean("result");
			if (!success) {
				return new NoticeResult(false, null);
			}

			Message message = Message.fromJson(json.getJSONObject("Message"));
			// A null from Message.fromJson counts as failure, so no push is sent.
			if (message == null) {
				return new NoticeResult(false, null);
			}
			new SendPushTask(getContext(), message.text, toUserId, null).execute(new Long[0]);
			
			return new NoticeResult(true, message.text);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return new NoticeResult(false, null);
	}

	@Override
	public NoticeResult loadInBackground() {
		return sendNotice();
	}

	/**
	 * Empty, so the load runs only when a caller forces it.
	 */
	@Override
	protected void onStartLoading() {
	}

	public class NoticeResult {
		public boolean success;
		public String message;
		
		public NoticeResult(boolean success, String message) {
			this.success = success;
			this.message = message;
		}
	}
}
