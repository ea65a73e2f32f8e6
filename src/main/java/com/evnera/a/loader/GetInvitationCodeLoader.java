/*
 * Fetches the invitation code by posting to user/get_invitation_code and turns the JSON answer
 * into an InvitationCodeResult. loadInBackground runs fetchInvitationCode on the loader's worker
 * thread. fetchInvitationCode catches request errors and empty bodies, then hands the body to
 * parseInvitationCode, which catches malformed JSON. Because onStartLoading is empty, the caller
 * has to call forceLoad to get any result.
 */
package com.evnera.a.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.text.TextUtils;

import com.evnera.api.ApiClient;

import org.json.JSONObject;

/**
 * Loader for the current user's invitation code and its messages. Every failure returns a result
 * with success false instead of throwing.
 */
public class GetInvitationCodeLoader extends AsyncTaskLoader {
	
	public GetInvitationCodeLoader(Context context){
		super(context);
	}

	/**
	 * Empty, so nothing starts a load here; a load runs only when the caller forces it.
	 */
	@Override
	protected void onStartLoading(){
		
	}

	@Override
	public Object loadInBackground() {
		// The loader is raw-typed, so the result leaves as a plain Object and callers cast it back
		// to InvitationCodeResult.
		return fetchInvitationCode();
	}
	
	/**
	 * success true only means the JSON parsed, whatever the server's "result" says. "result" and
	 * "result_code" are required, and a missing one gives the failure result.
	 */
	private InvitationCodeResult parseInvitationCode(String invitationCodeJson){
		 try {
			 JSONObject root = new JSONObject(invitationCodeJson);
			 
			 // A value of any other type throws JSONException, which the catch below turns into
			 // the failure result.
			 boolean result = root.getBoolean("result");
			 // getInt truncates numbers and numeric strings, so 2.7 becomes 2.
			 int resultCode = root.getInt("result_code");
			 
			 // The code is optional and stays an empty string when absent.
			 String invitationCode = "";
			 if ( root.has("invitation_code") ){ 
				 // getString turns a non-string value into text, so a numeric code 123 arrives as
				 // "123".
				 invitationCode = root.getString("invitation_code");
			 }
			 String topMessage = "";
			 String introMessage = "";
			 String mailMessage = "";
			 String notes = "";
			 // The block is optional, but once present all four keys are required. One missing key
			 // turns the whole response into a failure.
			 if ( root.has("messages") ){ 
			 	JSONObject messagesJson = root.getJSONObject("messages");
			 	topMessage = messagesJson.getString("top_message");
			 	introMessage = messagesJson.getString("introduction_message");
			 	mailMessage = messagesJson.getString("mail_message");
			 	notes = messagesJson.getString("notes");
			 }
			 
			 
			 // Absent optional parts arrive as empty strings, so every String field of a parsed
			 // result is non-null.
			 return new InvitationCodeResult(true, 
					 							result,
					 							resultCode,
					 							invitationCode,
					 							topMessage,
					 							introMessage,
					 							mailMessage,
					 							notes);			 
		 } catch (Exception e ){ 
			 // Failure values are empty strings and code 0, never null.
			 return new InvitationCodeResult(false, false, 0, "", "", "", "", "");
		 }
	}
	
    /**
     * Public and synchronous, so calling it directly runs the request on the caller's thread.
     */
    public InvitationCodeResult fetchInvitationCode(){
    	try { 
        	String invitationCodeJson = ApiClient.postParams("user/get_invitation_code",
				    												null,
				    												getContext());
			 // A null or empty body is treated as failure without parsing.
			 if (TextUtils.isEmpty(invitationCodeJson)){ 
				 return new InvitationCodeResult(false, false, 0, "", "", "", "", "");
			 } 	
			 
			 return parseInvitationCode(invitationCodeJson);
    	} catch (Exception e ){ 
    		// A request exception gives the same result as an empty body or a parse failure, so
    		// callers can't tell these cases apart.
    		return new InvitationCodeResult(false, false, 0, "", "", "", "", "");
    	}
    }
	
    /**
     * Not static, so each instance keeps a reference to its loader and can only be created through
     * one.
     */
    public class InvitationCodeResult { 
    	public InvitationCodeResult(boolean success, 
										boolean result,
										Integer resultCode,
										String invitationCode,
										String topMessage,
										String introductionMessage,
										String mailMessage,
										String notes){
    		
    		this.success = success;
    		this.result = result;
    		this.resultCode = resultCode;
    		this.invitationCode = invitationCode;
    		this.topMessage = topMessage;
    		this.introductionMessage = introductionMessage;
    		this.mailMessage = mailMessage;
    		this.notes = notes;
    	}
    	/**
    	 * False for request, empty-body and parse failures, and then every other field holds its
    	 * default.
    	 */
    	public boolean success;
		public boolean result;
		/**
		 * Boxed, but this loader never passes null here because every path supplies an int.
		 */
		public Integer resultCode;
		public String invitationCode;
		public String topMessage;
		public String introductionMessage;
		public String mailMessage;
		public String notes;
    }
	
	
}
