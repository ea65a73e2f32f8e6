/*
 * Posts a target user's id to the footprint endpoint and returns the server's success flag and
 * message text. The reply must contain both "result" and "message". If either is missing or the
 * text is not JSON, the result is failure with an empty message.
 */
package com.evnera.a.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.evnera.api.ApiClient;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class FootPrintLoader extends AsyncTaskLoader<FootPrintLoader.FootPrintResult> {

	private Long userId;
	
	public FootPrintLoader(Context context, Long userId) {
		super(context);
		this.userId = userId;
	}

	public FootPrintResult addFootPrint() {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		// userId must be non-null; toString is called outside any catch.
		params.add(new BasicNameValuePair("to_id", userId.toString()));

		String result = ApiClient.postParams("foot_print/add_foot_print/", params, getContext());
		return parseResult(result);
	}

	private FootPrintResult parseResult(String result) {
		try {
			JSONObject json = new JSONObject(result);
			// A false from the server is returned as is, with its message, so a failed result may
			// still carry text to show.
			boolean success = json.getBoolean("result");
			String message = json.getString("message");
			return new FootPrintResult(success, message);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reached only after an exception; the empty string keeps message non-null for callers.
		return new FootPrintResult(false, "");
	}

	@Override
	public FootPrintResult loadInBackground() {
		return addFootPrint();
	}
	
	public class FootPrintResult {
		public boolean success;
		public String message;
		
		public FootPrintResult(boolean success, String message) {
			this.success = success;
			this.message = message;
		}
	}

}
