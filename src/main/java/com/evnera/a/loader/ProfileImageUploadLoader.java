/*
 * Uploads a Bitmap as the user's profile image to images/upload and reports only whether the
 * server accepted it. uploadProfileImage rejects a null bitmap, sends it through
 * ApiClient.uploadImage with an "is_profile" flag and lets parseUploadResult read the "result"
 * key. Any exception, empty reply or missing key gives success false.
 */
package com.evnera.a.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.evnera.api.ApiClient;

import java.security.InvalidParameterException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ProfileImageUploadLoader extends AsyncTaskLoader {
	
	private Bitmap profileImage;
	
	public ProfileImageUploadLoader(Context context, Bitmap profileImage) {
		super(context);
		this.profileImage = profileImage;
	}

	@Override
	public Object loadInBackground(){
		return uploadProfileImage();
	}
	
	
	private ProfileImageUploadResult parseUploadResult(String uploadResultJson){
		try { 
			JSONObject root = new JSONObject(uploadResultJson);
			// Only "result" is read and other keys are ignored; a missing key throws into the
			// catch.
			boolean result = root.getBoolean("result");
			if ( !result ){ 
				return new ProfileImageUploadResult(false);
			} else { 
				return new ProfileImageUploadResult(true);
			}
		} catch (Exception e){ 
			return new ProfileImageUploadResult(false);
		}
	}
	
	public ProfileImageUploadResult uploadProfileImage(){
		try { 
		     ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		     if ( profileImage == null ) { 
		    	 // Thrown to reach the catch below, so a null bitmap returns failure without any
		    	 // upload.
		    	 throw new InvalidParameterException("ProfileImage is null.");
		     }
		     // Sent as the string "true", which is what Boolean.TRUE.toString() gives.
		     params.add(new BasicNameValuePair("is_profile", Boolean.TRUE.toString()));
			
		     String uploadResultJson = ApiClient.uploadImage("images/upload", params, profileImage, getContext());
		     if (TextUtils.isEmpty(uploadResultJson)){ 
		    	 return new ProfileImageUploadResult(false);
		     }
		     
		     return parseUploadResult(uploadResultJson);
		} catch (Exception e){ 
	    	return new ProfileImageUploadResult(false);
	    }
	}	
	
	public class ProfileImageUploadResult { 
		public ProfileImageUploadResult(boolean success){ 
			this.success = success;
		}
		
		public boolean success;
	}

}
