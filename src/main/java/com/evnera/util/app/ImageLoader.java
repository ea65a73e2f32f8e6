/*
 * Shows a user's profile picture in an ImageView. It tries the memory cache first, then the disk
 * cache on a background task, then ImageDownloadTask, which reports back through onResult. While
 * async work runs, the view's tag holds the key being loaded, and each async step checks it, so
 * results that arrive after the view was reused for another image are dropped. The optional
 * progress bar is visible only while that work is pending.
 */
package com.evnera.util.app;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.evnera.data.model.User;
import com.evnera.a.task.ImageDownloadTask;
import com.evnera.util.date.ImageUtil;

public class ImageLoader
  implements ImageDownloadTask.ImageCallback
{
  private String imageKey;
  private ImageView imageView;
  private User user;
  private ProgressBar progressBar;

  public ImageLoader(ImageView imageView, User user, ProgressBar progressBar)
  {
    this.imageView = imageView;
    this.user = user;
    this.progressBar = progressBar;
  }

  // the view may have been rebound to another image meanwhile
  private boolean isTagCurrent()
  {
    return (this.imageView != null) && (this.imageKey != null) && (this.imageKey.equals(this.imageView.getTag()));
  }

  public void loadImage()
  {
    // Clearing the tag first makes any earlier loader's pending results for this view fail
    // isTagCurrent.
    this.imageView.setTag(null);
    if (this.progressBar != null)
      this.progressBar.setVisibility(View.GONE);
    // A null or non-positive id, e.g. 0, shows the default icon and starts no loading.
    if ((this.user.imageId == null) || (this.user.imageId.longValue() < 1L))
    {
      this.imageView.setImageBitmap(ImageUtil.getDefaultProfileIcon());
      return;
    }
    // The user's in-memory image serves as a placeholder while the lookups run.
    if (this.user.image != null)
      this.imageView.setImageBitmap(this.user.image);
    this.imageKey = UserImageKey.makeUserImageKey(this.user.imageId.longValue());
    Bitmap bitmap = BitmapMemoryCache.getBitmap(this.imageKey);
    if (bitmap != null)
    {
      this.imageView.setImageBitmap(bitmap);
      return;
    }
    // The tag is set only when async loading starts; a memory hit returns with the tag still null.
    this.imageView.setTag(this.imageKey);
    if (this.progressBar != null)
      this.progressBar.setVisibility(View.VISIBLE);
    if (this.user.image == null)
      this.imageView.setImageBitmap(ImageUtil.getDefaultProfileIcon());
    new DiskImageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[0]);
  }

  @Override
  public void onResult(ImageDownloadTask.ImageResult result)
  {
    if (this.imageView == null)
      return;
    if (!isTagCurrent())
      return;
    if (this.progressBar != null)
      this.progressBar.setVisibility(View.GONE);
    if ((result.success) && (result.bitmap != null))
    {
      this.imageView.setImageBitmap(result.bitmap);
      return;
    }
    // A failed or empty download falls back to the default icon.
    this.imageView.setImageBitmap(ImageUtil.getDefaultProfileIcon());
  }

  private class DiskImageTask extends AsyncTask<Integer, Void, Bitmap>
  {
    private DiskImageTask()
    {
    }

    @Override
    protected Bitmap doInBackground(Integer... params)
    {
      Bitmap bitmap = BitmapDiskCache.loadBitmap(ImageLoader.this.imageKey);
      if (bitmap != null)
        BitmapMemoryCache.cacheBitmap(ImageLoader.this.imageKey, bitmap);
      return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap)
    {
      super.onPostExecute(bitmap);
      if (!ImageLoader.this.isTagCurrent())
        return;
      if (bitmap == null)
      {
        // not on disk, fetch it from the server
        new ImageDownloadTask(ImageLoader.this, ImageLoader.this.user.imageId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Long[0]);
        return;
      }
      ImageLoader.this.imageView.setImageBitmap(bitmap);
      if (ImageLoader.this.progressBar != null)
        ImageLoader.this.progressBar.setVisibility(View.GONE);
    }
  }
}
