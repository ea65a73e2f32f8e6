/*
 * Fetches the current campaign with an empty POST to product/get_campaign/ and returns its
 * description and multiple as a CampaignResult. fetchCampaign treats an empty reply as failure
 * before parseCampaign runs. A false "result", a missing key or any exception also gives success
 * false, with both values null.
 */
package com.evnera.a.loader;

import android.content.Context;
import android.text.TextUtils;

import com.evnera.api.ApiClient;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class CampaignLoader extends CachingLoader {
	
	public CampaignLoader(Context context){
		super(context);
	}

	@Override
	public Object loadInBackground() {
		return fetchCampaign();
	}
	
	private CampaignResult parseCampaign(String campaignJson){
	    try { 
	    	JSONObject root = new JSONObject(campaignJson); 
			boolean success = root.getBoolean("result");
			if ( !success ){ 
				return new CampaignResult(false, null, null);
			}
			
			String description = root.getString("description");
			// Boxed Double so a failed result can carry null; getDouble throws on a missing key,
			// and the catch turns that into failure.
			Double multiple = root.getDouble("multiple");
			
			return new CampaignResult(true, description, multiple); 		
	    } catch (Exception e ){ 
			e.printStackTrace();
	    	return new CampaignResult(false, null, null);
	    }
	}
	
    public CampaignResult fetchCampaign(){
    	try { 
			String campaignJson = ApiClient.postParams("product/get_campaign/",
															new ArrayList<NameValuePair>(),
															getContext());
			 // TextUtils.isEmpty covers both null and "", so neither one reaches the JSON parser.
			 if (TextUtils.isEmpty(campaignJson)){ 
				 return new CampaignResult(false, null, null);
			 } 	
			 
			 return parseCampaign(campaignJson);
    	} catch (Exception e ){ 
    		return new CampaignResult(false, null, null);
    	}
    }
	
	/**
	 * On success both description and multiple are non-null; on every failure both are null.
	 */
	public class CampaignResult { 
		public CampaignResult(boolean success, String description, Double multiple){ 
			this.success = success;
			this.description = description;
			this.multiple = multiple;
		}
		public boolean success;
		public String description;
		public Double multiple;
	}

}
