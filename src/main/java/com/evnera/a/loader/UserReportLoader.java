/*
 * Reports a user to the server with a message and returns whether the report was accepted.
 * sendReport checks the user id, posts the id and message, and passes a non-empty reply to
 * parseResult. parseResult turns the "result" flag into a ReportResult. Any exception along the
 * way is caught and reported as failure.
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

public class UserReportLoader extends AsyncTaskLoader<UserReportLoader.ReportResult> {

	private Long userId;
	private String message;

	public UserReportLoader(Context context, Long userId, String message) {
		super(context);
		this.userId = userId;
		this.message = message;
	}

	public class ReportResult {

		public boolean success;

		public ReportResult(boolean success) {
			this.success = success;
		}
	}

	private ReportResult parseResult(String result) {
		try {
			JSONObject json = new JSONObject(result);
			// A missing or non-boolean "result" throws and is caught, giving the same false result
			// as an explicit false.
			boolean success = json.getBoolean("result");
			if (!success) {
				return new ReportResult(false);
			}

			return new ReportResult(true);
		} catch (Exception e) {
			return new ReportResult(false);
		}		
	}

	public ReportResult sendReport() {
		try {
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			if (userId != null) {
				params.add(new BasicNameValuePair("id", userId.toString()));
			} else {
				// Thrown only to reach the catch below, so a null userId means no request and a
				// false result.
				throw new InvalidParameterException("userId is null.");
			}
			params.add(new BasicNameValuePair("message", message));

			String result = ApiClient.postParams("report/user/", params, getContext());
			// An empty reply fails here without JSON parsing.
			if (TextUtils.isEmpty(result)) {
				return new ReportResult(false);
			}

			return parseResult(result);
		} catch (Exception e) {
			return new ReportResult(false);
		}
	}

	@Override
	public ReportResult loadInBackground() {
		return sendReport();
	}

}
