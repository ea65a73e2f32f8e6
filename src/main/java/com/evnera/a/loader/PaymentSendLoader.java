/*
 * Reports an in-app purchase to product/send_android_payment/ with its product id, purchase token
 * and payload, and returns the star count the server gives back. sendPayment posts the three
 * values and passes any non-empty reply to parsePaymentResult, which only checks which of two keys
 * the reply contains. The result tells apart three outcomes: accepted with a new count, a reply
 * that has "result" but no count, and no usable reply at all.
 */
package com.evnera.a.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.text.TextUtils;

import com.evnera.api.ApiClient;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class PaymentSendLoader extends AsyncTaskLoader {
	
	/**
	 * These three values are sent as given; the loader does not check them for null.
	 */
	private String googlePlayProductId;
	private String purchaseToken;
	private String developerPayload;
	
	public PaymentSendLoader(Context context, String googlePlayProductId, String purchaseToken, String developerPayload){
		super(context);
		this.googlePlayProductId = googlePlayProductId;
		this.purchaseToken = purchaseToken;
		this.developerPayload = developerPayload;
	}

	@Override
	public Object loadInBackground() {
		return sendPayment();
	}	
	
	// Success is signalled by the presence of "updated_star_num", not by the "result" value
	private PaymentResult parsePaymentResult(String paymentResultJson){
	    try { 
	    	JSONObject root = new JSONObject(paymentResultJson);
	    	
			// Recorded before the star check, but it only matters when "updated_star_num" is
			// absent; the value of "result" is never read.
			boolean hasResult = root.has("result");
			
			if ( root.has("updated_star_num" )){ 
				// getInt throws on a non-numeric value, and the catch then reports success and
				// hasResult both false even though the key was present.
				int updatedStarNum = root.getInt("updated_star_num");				
				return new PaymentResult(true, true, updatedStarNum);
			}
			 
			 if (hasResult){
					// The server answered in the expected form but gave no star count, so
					// {"result":false} gives (false, true, null).
					return new PaymentResult(false, true, null);
			} else { 
					return new PaymentResult(false, false, null);
			}
    	} catch (Exception e ){ 
    		e.printStackTrace();
    		return new PaymentResult(false, false, null);
    	}

	}
	
	public PaymentResult sendPayment(){
		try {  
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("google_play_product_id", googlePlayProductId));
			params.add(new BasicNameValuePair("purchase_token", purchaseToken));
			params.add(new BasicNameValuePair("developer_payload", developerPayload));
			String paymentResultJson = ApiClient.postParams("product/send_android_payment/",
											params,
											getContext());
			if(TextUtils.isEmpty(paymentResultJson)){ 
    			 return new PaymentResult(false, false, null);
    		} 	
			PaymentResult paymentResult = parsePaymentResult(paymentResultJson);

			return paymentResult;
    	} catch (Exception e ){ 
    		return new PaymentResult(false, false, null);
    	}
	}
	
	/**
	 * updatedStarNum is boxed so it can be null; it is non-null exactly when success is true.
	 */
	public class PaymentResult{ 
		public PaymentResult(boolean success,boolean hasResult, Integer updatedStarNum){ 
			this.success = success;
			this.hasResult = hasResult;
			this.updatedStarNum = updatedStarNum;
		}
		public boolean success; 
		public boolean hasResult;
		public Integer updatedStarNum;
	}

}
