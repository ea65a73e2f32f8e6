/*
 * Fetches one news item with an empty POST to news/get/ and returns its title and detail.
 * loadInBackground runs fetchNews, which rejects an empty reply and passes the rest to parseNews.
 * A false "result", a missing key or any exception gives success false with a null title and
 * detail.
 */
package com.evnera.a.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.text.TextUtils;

import com.evnera.api.ApiClient;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class NewsLoader extends AsyncTaskLoader {
	
	public NewsLoader(Context context){
		super(context);
	}

	/**
	 * Empty, so the loader starts only when the caller calls forceLoad.
	 */
	@Override
	protected void onStartLoading(){

	}

	@Override
	public Object loadInBackground() {
		return fetchNews();
	}
	
	private NewsResult parseNews(String newsJson){
	    try { 
	    	JSONObject root = new JSONObject(newsJson); 
			boolean success = root.getBoolean("result");
			if ( !success ){ 
				return new NewsResult(false, null, null);
			}
			
			String title = root.getString("title");
			// Both keys must be present; getString throws otherwise and the catch reports failure,
			// so a successful result never has a null title or detail.
			String detail = root.getString("detail");
			
			return new NewsResult(true, title, detail); 		
	    } catch (Exception e ){ 
			e.printStackTrace();
	    	return new NewsResult(false, null, null);
	    }
	}
	
    public NewsResult fetchNews(){
    	try { 
			String newsJson = ApiClient.postParams("news/get/",
															new ArrayList<NameValuePair>(),
															getContext());
			 if (TextUtils.isEmpty(newsJson)){ 
				 return new NewsResult(false, null, null);
			 } 	
			 
			 return parseNews(newsJson);
    	} catch (Exception e ){ 
    		return new NewsResult(false, null, null);
    	}
    }
	
	public class NewsResult { 
		public NewsResult(boolean success, String title, String detail){ 
			this.success = success;
			this.title = title;
			this.detail = detail;
		}
		public boolean success;
		public String title;
		public String detail;
	}

}
