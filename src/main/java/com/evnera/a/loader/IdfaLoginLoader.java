/*
 * Logs in by posting the idfa to user/login_with_idfa/ and turns the reply into an IdfaLoginResult
 * holding the user, a token and three flags. loginWithIdfa checks the idfa, sends the request and
 * passes a non-empty reply to parseLoginResult. Every exception on either path becomes a failed
 * result rather than propagating out of loadInBackground.
 */
package com.evnera.a.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.text.TextUtils;

import com.evnera.api.ApiClient;
import com.evnera.data.model.User;

import java.security.InvalidParameterException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class IdfaLoginLoader extends AsyncTaskLoader {

	/**
	 * Required: a null value makes loginWithIdfa fail before any request is sent.
	 */
	private String idfa;
	
	public IdfaLoginLoader(Context context, String idfa) {
		super(context);
		this.idfa = idfa;
	}
	
	@Override
	public Object loadInBackground(){
		return loginWithIdfa();
	}
	
	private IdfaLoginResult parseLoginResult(String loginResultJson){
		 try { 
			 JSONObject root = new JSONObject(loginResultJson); 
			 
			 boolean success = root.getBoolean("result");
			 if ( !success ){ 
				 // On a rejected login the server's result_code is kept so the caller can tell the
				 // reasons apart; if result_code is missing, getInt throws and the catch returns
				 // code 0 instead.
				 return new IdfaLoginResult(false, root.getInt("result_code"), null, null, false, false, false);
			 }
			 
			 // All six keys read here must be present; any missing one throws, and the catch
			 // reports failure with resultCode 0 even though the server said "result" true.
			 int resultCode = root.getInt("result_code");
			 User user = User.fromJson(root.getJSONObject("user"));
			 String userToken = root.getString("user_token");
			 boolean canCallReviewBonus = root.getBoolean("can_call_review_bonus");
			 boolean canCompleteProfileBonus = root.getBoolean("can_complete_profile_bonus");
			 boolean isPurchased = root.getBoolean("is_purchased");
			 
			 return new IdfaLoginResult(true, resultCode, user, userToken, canCallReviewBonus, canCompleteProfileBonus, isPurchased);			 
		 } catch (Exception e ){ 
			 // Code 0 marks a failure found on the client side, such as unparseable JSON or a
			 // missing key.
			 return new IdfaLoginResult(false, 0, null, null, false, false, false);
		 }
	}
	
	public IdfaLoginResult loginWithIdfa(){
		try {
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			if ( idfa == null){ 
				// Thrown only to reach the catch below, which turns it into a failed result like
				// any other error.
				throw new InvalidParameterException("idfa is null.");
			}
			params.add(new BasicNameValuePair("idfa", idfa));
			
			String loginResultJson = ApiClient.postParams("user/login_with_idfa/", params, getContext());
			if (TextUtils.isEmpty(loginResultJson)){ 
				// A null or empty reply fails with code 0, the same as a parse error.
				return new IdfaLoginResult(false, 0, null, null, false, false, false);
			}
			
			return parseLoginResult(loginResultJson);
		} catch (Exception e ){ 
			return new IdfaLoginResult(false, 0, null, null, false, false, false);
		}
		
	}
	
	/**
	 * user and userToken are set only when success is true; every failure path leaves them null.
	 */
	public class IdfaLoginResult { 
		
		public IdfaLoginResult(boolean success, 
									int resultCode, 
									User user,
									String userToken,
									boolean canCallReviewBonus,
									boolean canCompleteProfileBonus,
									boolean isPurchased){ 
			this.success = success;
			this.resultCode = resultCode;
			this.user = user;
			this.userToken = userToken;
			this.canCallReviewBonus = canCallReviewBonus;
			this.canCompleteProfileBonus = canCompleteProfileBonus;
			this.isPurchased = isPurchased;
		}
		public boolean success;
		public int resultCode;
		public User user;
		public String userToken;
		public boolean canCallReviewBonus;
		public boolean canCompleteProfileBonus;
		public boolean isPurchased;
	}

}
