/*
 * Posts the user id to call_phone/get_user_permit on the loader's background thread and turns the
 * JSON reply into a CallPhonePermitResult with five flags. loadInBackground calls
 * fetchCallPhonePermit, which builds the request and passes the raw reply to parseCallPhonePermit.
 * Every failure path ends in a result whose flags are all false, including a false "result", a
 * missing key or any parsing exception. Callers can therefore check success first and trust the
 * other flags only when it is true.
 */
package com.evnera.a.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.evnera.api.ApiClient;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CallPhonePermitLoader extends AsyncTaskLoader {
	
	/**
	 * Must be non-null: fetchCallPhonePermit calls toString on it outside any try block, so a null
	 * id throws out of loadInBackground instead of giving a failed result.
	 */
	private Long userId;
	
	public CallPhonePermitLoader(Context context, Long userId) {
		super(context);
		this.userId = userId;	
	}

	/**
	 * Left empty like the base Loader, so loading begins only when the caller calls forceLoad.
	 */
	@Override
	protected void onStartLoading(){

	}

	@Override
	public Object loadInBackground() {
		return fetchCallPhonePermit();	
	}
	
	private CallPhonePermitResult parseCallPhonePermit(String callPhonePermitResultJson){
	    try { 
	    	JSONObject root = new JSONObject(callPhonePermitResultJson); 
			// getBoolean throws if "result" is absent, and the catch below then returns the same
			// all-false result as an explicit false.
			boolean success = root.getBoolean("result");
			if ( !success ){ 
				return new CallPhonePermitResult(false, false, false, false, false);
			}		
			
			boolean enable;
			// isNull is true for both a missing key and a JSON null, and either one counts as
			// disabled. Only the permit keys fall back to an integer read, so a numeric value here
			// throws and fails the whole parse.
			if ( root.isNull("call_phone_enable") == false ){
				enable = root.getBoolean("call_phone_enable");
			} else { 
				enable = false;
			}
			
			// The permit flags may arrive either as booleans or as integers
			boolean permit; 
			if ( root.isNull("call_phone_permit") == false ){ 
				try { 
					permit = root.getBoolean("call_phone_permit");
				} catch (JSONException e ){ 
					// Numeric form: any positive integer means permitted, so 1 gives true while 0
					// or -1 gives false.
					permit = root.getInt("call_phone_permit") > 0;
				}
			} else { 
				permit = false;
			}
			
			boolean videoCallEnable;
			if ( root.isNull("video_call_enable") == false ){
				videoCallEnable = root.getBoolean("video_call_enable");
			} else { 
				videoCallEnable = false;
			}
			
			boolean videoCallPermit; 
			if ( root.isNull("video_call_permit") == false ){
				try{
					videoCallPermit = root.getBoolean("video_call_permit");
				} catch (JSONException e) { 
					videoCallPermit = root.getInt("video_call_permit") > 0;
				}
				
			} else { 
				videoCallPermit = false;
			}
			
			 
			// success is true only here, after all four optional keys have been read without
			// error.
			return new CallPhonePermitResult(true, enable, permit, videoCallEnable, videoCallPermit); 		
	    
		}catch (Exception e){ 
			 e.printStackTrace();
			return new CallPhonePermitResult(false, false, false, false, false); 
		}
	}
	
	public CallPhonePermitResult fetchCallPhonePermit(){
    	ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
    	params.add(new BasicNameValuePair("user_id", userId.toString()));
			    	
		String callPhonePermitResultJson = ApiClient.postParams("call_phone/get_user_permit", params, getContext());
		return parseCallPhonePermit(callPhonePermitResultJson);
		
	}
	
	
	/**
	 * When success is false the other four flags are false as well.
	 */
	public class CallPhonePermitResult { 
		public CallPhonePermitResult(boolean success, 
										boolean callPhoneEnabled,
										boolean callPhonePermitted,
										boolean videoCallEnabled,
										boolean videoCallPermitted){
			this.success = success;
			this.callPhoneEnabled = callPhoneEnabled;
			this.callPhonePermitted = callPhonePermitted;
			this.videoCallEnabled = videoCallEnabled;
			this.videoCallPermitted = videoCallPermitted;
		}
		
		public boolean success;
		public boolean callPhoneEnabled;
		public boolean callPhonePermitted;
		public boolean videoCallEnabled;
		public boolean videoCallPermitted;
	}
}
