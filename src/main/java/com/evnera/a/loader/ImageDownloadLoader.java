/*
 * Downloads one image by id and size from images/download, where the reply carries the picture as
 * a Base64 string under "image", and decodes it into a Bitmap. downloadImage builds the request,
 * and parseImage checks the result flag, the key and the decoded bitmap in turn. Any missing piece
 * or exception gives success false with a null image, so a successful result always carries a
 * non-null Bitmap.
 */
package com.evnera.a.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.evnera.api.ApiClient;
import com.evnera.data.type.ImageSize;
import com.evnera.util.date.ImageUtil;

import java.security.InvalidParameterException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ImageDownloadLoader extends CachingLoader {

	private Long imageId;
	/**
	 * Sent as its label; a null size throws when the label is read and ends in a failed result.
	 */
	private ImageSize imageSize;
	
	public ImageDownloadLoader(Context context, Long imageId, ImageSize imageSize) {
		super(context);
		this.imageId = imageId;
		this.imageSize = imageSize;
	}

	@Override
	public Object loadInBackground() {
		return downloadImage();
	}
	
	private ImageDownloadResult parseImage(String base64ImageJson, Long imageId){
		try{
			JSONObject root = new JSONObject(base64ImageJson);
			boolean result = root.getBoolean("result");
			if ( !result ){ 
				return new ImageDownloadResult(false, null);
			}
			// has() avoids the exception getString would throw on a missing key; both routes end
			// in the same failed result.
			if (root.has("image") == false ){ 
				return new ImageDownloadResult(false, null);
			}
			String base64Image = root.getString("image");
			Bitmap image = ImageUtil.decodeBase64Bitmap(base64Image);
			// A null from ImageUtil.decodeBase64Bitmap means the data did not decode; this is
			// treated as failure and is not passed on.
			if ( image == null ) { 
				return new ImageDownloadResult(false, null);
			} else { 
				return new ImageDownloadResult(true, image);
			}
			
		} catch (Exception e ){ 
			return new ImageDownloadResult(false, null);
		}
	}
	
	public ImageDownloadResult downloadImage(){
		try { 
		     ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		     // Checked before the request is built, so no call is made without an id.
		     if ( imageId == null ){ 
		    	throw new InvalidParameterException("imageId is null.");
		     }
		     params.add(new BasicNameValuePair("image_id", imageId.toString()));
		     params.add(new BasicNameValuePair("size", imageSize.getLabel()));
			
		     String base64imageJson = ApiClient.postParams("images/download", params, getContext());
		     // An empty or null reply fails without reaching the parser.
		     if (TextUtils.isEmpty(base64imageJson)){ 
		    	 return new ImageDownloadResult(false, null);
		     }
		     
		     return parseImage(base64imageJson, imageId);
		} catch (Exception e){ 
	    	return new ImageDownloadResult(false, null);
	    }
	}
	
	public class ImageDownloadResult{
		public ImageDownloadResult(boolean success, 
									Bitmap image
									){
			this.success = success;
			this.image = image;
		}
		public boolean success;
		public Bitmap image;
		
	}

}
