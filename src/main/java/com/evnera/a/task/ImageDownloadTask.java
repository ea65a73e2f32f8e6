/*
 * Downloads one image by id, decodes it from base64 into a Bitmap and hands the outcome to a
 * callback when done. doInBackground requests the image at the task's size, which falls back to
 * medium when unset. parseImage checks the reply, decodes it, and stores medium images in the disk
 * and memory caches under a key made from the image id. onPostExecute forwards the result through
 * deliverResult to the ImageCallback.
 */
package com.evnera.a.task;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.evnera.api.ApiClient;
import com.evnera.data.type.ImageSize;
import com.evnera.util.app.BitmapDiskCache;
import com.evnera.util.app.BitmapMemoryCache;
import com.evnera.util.app.CustomApplication;
import com.evnera.util.app.UserImageKey;
import com.evnera.util.date.ImageUtil;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ImageDownloadTask extends AsyncTask<Long, Void, ImageDownloadTask.ImageResult> {

	private ImageSize imageSize;
	private Long imageId;
	private ImageCallback callback;

	public ImageDownloadTask(ImageCallback callback, Long imageId) {
		this.callback = callback;
		this.imageId = imageId;
	}

	/**
	 * Any exception, including one from a null imageId, is caught and turned into a failed result.
	 */
	protected ImageResult requestImage(Long... userId) {
		try {
			// Set on the background thread; the size chosen decides both the requested size label
			// and whether the result is cached below.
			if (imageSize == null) {
				imageSize = ImageSize.MEDIUM;
			}

			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("image_id", imageId.toString()));
			params.add(new BasicNameValuePair("size", imageSize.getLabel()));

			String result = ApiClient.postParams("images/download", params, CustomApplication.appContext);
			if (TextUtils.isEmpty(result)) {
				return new ImageResult(false, null);
			}

			return parseImage(result);
		}
		catch (Exception e) {
			return new ImageResult(false, null);
		}
	}

	private ImageResult parseImage(String result) {
		try {
			JSONObject json = new JSONObject(result);
			boolean success = json.getBoolean("result");
			if (!success) {
				return new ImageResult(false, null);
			}

			// A true "result" without an "image" key still counts as failure.
			if (!json.has("image")) {
				return new ImageResult(false, null);
			}

			String imageText = json.getString("image");
			Bitmap bitmap = ImageUtil.decodeBase64Bitmap(imageText);
			// A null bitmap from the decoder counts as failure, so nothing undecodable is cached.
			if (bitmap == null) {
				return new ImageResult(false, null);
			}

			// Only medium images are cached, and both caches get the same key from
			// makeUserImageKey(imageId).
			if (imageSize == ImageSize.MEDIUM) {
				BitmapDiskCache.putBitmap(UserImageKey.makeUserImageKey(imageId), bitmap);
				BitmapMemoryCache.cacheBitmap(UserImageKey.makeUserImageKey(imageId), bitmap);
			}

			return new ImageResult(true, bitmap);
		}
		catch (Exception e) {
			return new ImageResult(false, null);
		}
	}

	@Override
	protected ImageResult doInBackground(Long... params) {
		return requestImage(params);
	}

	@Override
	protected void onPostExecute(ImageResult result) {
		deliverResult(result);
	}

	/**
	 * Calls the superclass first, then the callback; since onPostExecute runs on the main thread,
	 * the callback does too.
	 */
	protected void deliverResult(ImageResult result) {
		super.onPostExecute(result);
		callback.onResult(result);
	}

	public class ImageResult {
		public boolean success;
		public Bitmap bitmap;

		public ImageResult(boolean success, Bitmap bitmap) {
			this.success = success;
			this.bitmap = bitmap;
		}
	}

	/**
	 * Receives every result, successful or not; bitmap is null whenever success is false.
	 */
	public interface ImageCallback {
		public void onResult(final ImageResult result);
	}
}
