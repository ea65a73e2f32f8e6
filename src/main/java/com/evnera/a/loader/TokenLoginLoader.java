/*
 * Logs in with a user name, a user token and the idfa by posting them to user/login_with_token/,
 * and returns the user and three flags as a TokenLoginResult. loginWithToken sends the request and
 * passes a non-empty reply to parseLoginResult. A rejection from the server keeps its result_code,
 * while failures found on the client side report code 0.
 */
package com.evnera.a.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.text.TextUtils;

import com.evnera.api.ApiClient;
import com.evnera.data.model.User;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class TokenLoginLoader extends AsyncTaskLoader {

	private String idfa;
	private String userName;
	private String userToken;
	
	public TokenLoginLoader(Context context, String idfa, String userName, String userToken) {
		super(context);
		this.idfa = idfa;
		this.userName = userName;
		this.userToken = userToken;
	}
	
	@Override
	public Object loadInBackground(){
		return loginWithToken();
	}
	
	private TokenLoginResult parseLoginResult(String loginResultJson){
		 try { 
			 JSONObject root = new JSONObject(loginResultJson); 
			 
			 boolean success = root.getBoolean("result");
			 if ( !success ){ 
				 // Keeps the server's code on rejection; a missing result_code throws, and the
				 // catch returns code 0 instead.
				 return new TokenLoginResult(false, root.getInt("result_code"), null, false, false, false);
			 }
			 
			 // All five keys must be present; any missing one sends the catch to return failure
			 // with code 0 even though "result" was true.
			 int resultCode = root.getInt("result_code");
			 User user = User.fromJson(root.getJSONObject("user"));
			 boolean canCallReviewBonus = root.getBoolean("can_call_review_bonus");
			 boolean canCompleteProfileBonus = root.getBoolean("can_complete_profile_bonus");
			 boolean isPurchased = root.getBoolean("is_purchased");
			 
			 return new TokenLoginResult(true, resultCode, user, canCallReviewBonus, canCompleteProfileBonus, isPurchased);			 
		 } catch (Exception e ){ 
			 return new TokenLoginResult(false, 0, null, false, false, false);
		 }
	}
	
	public TokenLoginResult loginWithToken(){
		try {
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			// The three values are sent without a null check, unlike IdfaLoginLoader, which
			// rejects a null idfa first.
			params.add(new BasicNameValuePair("user_name", userName));
			params.add(new BasicNameValuePair("user_token", userToken));
			params.add(new BasicNameValuePair("idfa", idfa));
			
			String loginResultJson = ApiClient.postParams("user/login_with_token/", params, getContext());
			// A null or empty reply fails with code 0, the same as a parse error.
			if (TextUtils.isEmpty(loginResultJson)){ 
				return new TokenLoginResult(false, 0, null, false, false, false);
			}
			
			return parseLoginResult(loginResultJson);
		} catch (Exception e ){ 
			return new TokenLoginResult(false, 0, null, false, false, false);
		}
		
	}
	
	/**
	 * user is set only on success; unlike IdfaLoginResult, this result has no userToken field.
	 */
	public class TokenLoginResult { 
		
		public TokenLoginResult(boolean success, 
									int resultCode, 
									User user,
									boolean canCallReviewBonus,
									boolean canCompleteProfileBonus,
									boolean isPurchased){ 
			this.success = success;
			this.resultCode = resultCode;
			this.user = user;
			this.canCallReviewBonus = canCallReviewBonus;
			this.canCompleteProfileBonus = canCompleteProfileBonus;
			this.isPurchased = isPurchased;
		}
		public boolean success;
		public int resultCode;
		public User user;
		public boolean canCallReviewBonus;
		public boolean canCompleteProfileBonus;
		public boolean isPurchased;
	}

}
