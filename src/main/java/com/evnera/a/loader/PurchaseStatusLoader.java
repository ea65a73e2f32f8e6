/*
 * Asks user/is_purchased whether the user has made a purchase and returns the answer. When the
 * answer is yes, it also stores a true "is_purchased" flag in the "postme_pref" shared
 * preferences. fetchPurchaseStatus rejects an empty reply and passes the rest to
 * parsePurchaseStatus, which does both the parse and the preference write. This code only ever
 * sets the stored flag to true and never clears it.
 */
package com.evnera.a.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.evnera.api.ApiClient;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class PurchaseStatusLoader extends AsyncTaskLoader {

	public PurchaseStatusLoader(Context context) {
		super(context);
	}

	@Override
	protected void onStartLoading(){
		
	}

	@Override
	public Object loadInBackground() {
		return fetchPurchaseStatus();
	}	
	
	private PurchaseStatusResult parsePurchaseStatus(String purchaseStatusJson){
	    try { 
	    	JSONObject root = new JSONObject(purchaseStatusJson); 
			boolean success = root.getBoolean("result");
			if ( !success ){ 
				return new PurchaseStatusResult(false, false);
			}
			
			// Remember a completed purchase locally
			if (getContext() != null ){
				// If "is_purchased" is missing this throws before anything is written, and the
				// result is failure.
				boolean isPurchased = root.getBoolean("is_purchased");
				if ( isPurchased ){
					SharedPreferences pref = getContext().getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
					SharedPreferences.Editor prefe = pref.edit();
					prefe.putBoolean("is_purchased", true);
					// apply writes to disk asynchronously, so the flag may not be persisted yet
					// when the result is delivered.
					prefe.apply();
				}
			}
			
			// Reads the key again, so when there is no Context the answer is still returned, just
			// not stored.
			return new PurchaseStatusResult(true, root.getBoolean("is_purchased")); 		
	    } catch (Exception e ){ 
	    	return new PurchaseStatusResult(false, false);
	    }
	}
	
    public PurchaseStatusResult fetchPurchaseStatus(){
    	try { 
			String purchaseStatusJson = ApiClient.postParams("user/is_purchased",
															new ArrayList<NameValuePair>(),
															getContext());
			 if (TextUtils.isEmpty(purchaseStatusJson)){ 
				 return new PurchaseStatusResult(false, false);
			 } 	
			 
			 PurchaseStatusResult purchaseStatusResult = parsePurchaseStatus(purchaseStatusJson);
			 return purchaseStatusResult;
    	} catch (Exception e ){ 
    		return new PurchaseStatusResult(false, false);
    	}
    }
	
	/**
	 * purchased is false whenever success is false.
	 */
	public class PurchaseStatusResult { 
		public PurchaseStatusResult(boolean success,  boolean purchased){ 
			this.success = success;
			this.purchased = purchased;
		}
		
		public boolean success;
		public boolean purchased;
	}
}
