/*
 * Registers an invitation code with the server and reports both whether the exchange worked and
 * what the server decided. registerInvitationCode posts the code, and parseResult reads three
 * required fields. success says the reply was read, while registered holds the server's own
 * "result". So success true with registered false is a normal outcome, carrying the server's
 * result code and dialog text.
 */
package com.evnera.a.loader;

import android.content.Context;
import android.text.TextUtils;

import com.evnera.api.ApiClient;

import java.security.InvalidParameterException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class InvitationCodeLoader extends CachingLoader {
	private String invitationCode;

	/**
	 * On any failure the fields are success false, registered false, resultCode 0 and an empty
	 * dialogMessage.
	 */
	public class RegisterResult {
		public boolean success;
		public boolean registered;
		public Integer resultCode;
		public String dialogMessage;

		public RegisterResult(boolean success, boolean registered, Integer resultCode, String dialogMessage) {
			this.success = success;
			this.registered = registered;
			this.resultCode = resultCode;
			this.dialogMessage = dialogMessage;
		}
	}

	public InvitationCodeLoader(Context context, String invitationCode) {
		super(context);
		this.invitationCode = invitationCode;
	}

	private RegisterResult parseResult(String result) {
		try {
			JSONObject json = new JSONObject(result);
			boolean registered = json.getBoolean("result");
			// A missing "result_code" or "dialog_message" throws, so a reply with only "result"
			// still counts as unread.
			int resultCode = json.getInt("result_code");
			String dialogMessage = json.getString("dialog_message");

			return new RegisterResult(true, registered, resultCode, dialogMessage);
		}
		catch (Exception e) {
			return new RegisterResult(false, false, 0, "");
		}
	}

	public RegisterResult registerInvitationCode() {
		try {
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			if (invitationCode != null) {
				params.add(new BasicNameValuePair("invitation_code", invitationCode));
			} else {
				// Caught below, so a null code becomes a failed result without a request; an empty
				// string is not rejected and is sent.
				throw new InvalidParameterException("invitationCode is null.");
			}

			String result = ApiClient.postParams("user/register_invitation_code", params, getContext());
			if (TextUtils.isEmpty(result)) {
				return new RegisterResult(false, false, 0, "");
			}

			return parseResult(result);
		}
		catch (Exception e) {
			return new RegisterResult(false, false, 0, "");
		}
	}

	@Override
	public RegisterResult loadInBackground() {
		return registerInvitationCode();
	}
}
