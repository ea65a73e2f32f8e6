/*
 * Sends a call request of a given type to one user and, when the server confirms it, starts a push
 * for the recipient. sendRequest posts the target id and the numeric value of requestType, then
 * parseResult reads the reply. A true "result" plus a "Message" object that Message.fromJson can
 * read starts SendPushTask with the message text and returns that text. Any other reply, or any
 * exception while parsing, gives a failed RequestResult with a null message.
 */
package com.evnera.a.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.evnera.api.ApiClient;
import com.evnera.a.task.SendPushTask;
import com.evnera.data.type.CallPhoneType;
import com.evnera.model.message2.Message;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CallRequestLoader extends AsyncTaskLoader<CallRequestLoader.RequestResult> {

	private Long toUserId;
	private CallPhoneType requestType;

	public CallRequestLoader(Context context, Long toUserId, CallPhoneType requestType) {
		super(context);
		this.toUserId = toUserId;
		this.requestType = requestType;
	}

	public RequestResult sendRequest() {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		// toUserId and requestType must be non-null; sendRequest has no catch, so a null here
		// escapes loadInBackground as an exception.
		params.add(new BasicNameValuePair("to_id", toUserId.toString()));
		params.add(new BasicNameValuePair("type", String.valueOf(requestType.getValue())));

		String result = ApiClient.postParams("chat/send_call_phone_request", params, getContext());
		return parseResult(result);
	}

	private RequestResult parseResult(String result) {
		try {
			JSONObject json = new JSONObject(result);
			boolean success = json.getBoolean("result");
			if (!success) {
				return new RequestResult(false, null);
			}

			Message message = Message.fromJson(json.getJSONObject("Message"));
			if (message == null) {
				return new RequestResult(false, null);
			}
			// The push task is started before the result is returned, so a successful
			// RequestResult means the task was launched, not that it finished.
			new SendPushTask(getContext(), message.text, toUserId, null).execute(new Long[0]);
			
			return new RequestResult(true, message.text);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return new RequestResult(false, null);
	}

	@Override
	public RequestResult loadInBackground() {
		return sendRequest();
	}

	/**
	 * Left empty, so starting this loader does not begin a load; a caller has to request one, for
	 * example with forceLoad.
	 */
	@Override
	protected void onStartLoading() {
	}

	public class RequestResult {
		public boolean success;
		public String message;
		
		public RequestResult(boolean success, String message) {
			this.success = success;
			this.message = message;
		}
	}
}
