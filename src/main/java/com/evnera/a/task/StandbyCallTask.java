/*
 * Tells the server to start or end call standby and reports the server's answer to a callback.
 * requestStandby posts the isEnd flag as an integer, and parseResult reads the reply's "result" as
 * the standby state. onPostExecute passes the StandbyResult through deliverResult to the
 * StandbyCallback on the main thread.
 */
package com.evnera.a.task;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.evnera.api.ApiClient;

import java.util.ArrayList;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class StandbyCallTask extends AsyncTask<Long, Void, StandbyCallTask.StandbyResult> {

	private Context context;
	private boolean isEnd;
	private StandbyCallback callback;	
	
	public StandbyCallTask(Context context, boolean isEnd, StandbyCallback callback) {
		this.context = context;
		this.isEnd = isEnd;
		this.callback = callback;
	}

	protected StandbyResult requestStandby(Long... number) {
		try {
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			// BooleanUtils.toInteger maps true to 1 and false to 0, so ending standby sends
			// is_end=1.
			params.add(new BasicNameValuePair("is_end", String.valueOf(BooleanUtils.toInteger(isEnd))));
	
			String result = ApiClient.postParams("call_phone/standby_call_phone", params, context);
			if (TextUtils.isEmpty(result)) {
				return new StandbyResult(false, false);
			}
	
			return parseResult(result);
		}
		catch (Exception e) {
			return new StandbyResult(false, false);
		}
	}

	private StandbyResult parseResult(String result) {
		try {
			JSONObject json = new JSONObject(result);
			// success only means the reply parsed; standby carries the server's "result", so
			// {"result":false} gives success true and standby false.
			return new StandbyResult(true, json.getBoolean("result"));
		}
		catch (Exception e) {
			// Both flags are false here, the same as for an empty reply, so callers cannot tell
			// the two apart.
			return new StandbyResult(false, false);
		}
	}

	@Override
	protected StandbyResult doInBackground(Long... params) {
		return requestStandby(params);
	}
	
	@Override
	protected void onPostExecute(StandbyResult result) {
		deliverResult(result);
	}
	
	/**
	 * Calls the superclass hook before the callback, both on the main thread.
	 */
	protected void deliverResult(StandbyResult result) {
		super.onPostExecute(result);
		callback.onResult(result);
	}
	
	public class StandbyResult {
		public boolean success;
		public boolean standby;
		
		public StandbyResult(boolean success, boolean standby) {
			this.success = success;
			this.standby = standby;
		}
	}	

	public interface StandbyCallback {
		public void onResult(final StandbyResult result);
	}

}
