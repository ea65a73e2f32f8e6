/*
 * Fetches the store's product list with an empty POST to product/android_list/ and turns it into
 * StoreProduct objects. Unlike the other replies this one is a top-level JSON array, and each
 * element holds its product under the "ProductAndroid" key. fetchProductList rejects an empty
 * reply, parseProductList builds the array and parseProductArray converts the elements. One bad
 * element fails the whole list.
 */
package com.evnera.a.loader;

import android.content.Context;
import android.text.TextUtils;

import com.evnera.api.ApiClient;
import com.evnera.data.model.StoreProduct;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ProductListLoader extends CachingLoader {
	public ProductListLoader(Context context){
		super(context);
	}

	@Override
	public Object loadInBackground() {
		return fetchProductList();
	}
	
	private ProductListResult parseProductList(String productListJson){
	    try { 
	    	// No "result" flag is read; a reply that is a JSON object rather than an array throws
	    	// here and becomes failure.
	    	JSONArray arrayNode = new JSONArray(productListJson); 
	    	ArrayList<StoreProduct> products = parseProductArray(arrayNode);
	    	// A null list means some element failed, while an empty array gives success with an
	    	// empty list.
	    	if ( products == null ) { 
	    		return new ProductListResult(false, null);
	    	}
	    	
	    	return new ProductListResult(true, products);
	    } catch (Exception e){
	    	e.printStackTrace();
	    	return new ProductListResult(false, null);
	    }
	    
	}
	
	// Returns null if any element cannot be parsed
    private ArrayList<StoreProduct> parseProductArray(JSONArray array){
    	try { 
	        ArrayList<StoreProduct> products = new ArrayList<StoreProduct>();
	        // Keeps the server's order: for [{"ProductAndroid":{...}},{"ProductAndroid":{...}}]
	        // the list holds two products in that order.
	        for ( int i = 0 ; i < array.length(); i++ ){ 
	        	JSONObject json = array.getJSONObject(i);
	        	StoreProduct product = StoreProduct.fromJson(json.getJSONObject("ProductAndroid"));
	        	products.add(product);
	        }
	        return products;
    	} catch ( Exception e ){
    		return null;
    	}
    }
	
    public ProductListResult fetchProductList(){
    	try { 
			String productListJson = ApiClient.postParams("product/android_list/",
															new ArrayList<NameValuePair>(),
															getContext());
			 if (TextUtils.isEmpty(productListJson)){ 
				 return new ProductListResult(false, null);
			 } 	
			 
			 ProductListResult productResult = parseProductList(productListJson);
			 return productResult;
    	} catch (Exception e ){ 
    		return new ProductListResult(false, null);
    	}
    }
	
	/**
	 * products is null exactly when success is false.
	 */
	public class ProductListResult { 
		public ProductListResult(boolean success, ArrayList<StoreProduct> products){ 
			this.success = success;
			this.products = products;
		}
		public boolean success;
		public ArrayList<StoreProduct> products;
	}

}
