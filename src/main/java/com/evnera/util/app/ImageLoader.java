package com.evnera.util.app;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.evnera.data.model.User;
import com.evnera.a.task.ImageDownloadTask;
import com.evnera.util.date.ImageUtil;

/**
 * Binds one user's profile image to a view, trying memory, then disk, then network. The view's tag
 * holds the key it currently expects.
 */
public class ImageLoader
  implements ImageDownloadTask.ImageCallback
{
  private String imageKey;
  private ImageView imageView;
  private User post;
  private ProgressBar progressBar;

  public ImageLoader(ImageView paramImageView, User paramUser, ProgressBar paramProgressBar)
  {
    this.imageView = paramImageView;
    this.post = paramUser;
    this.progressBar = paramProgressBar;
  }

  // the view may have been rebound to another image meanwhile
  private boolean isTagCurrent()
  {
    return (this.imageView != null) && (this.imageKey != null) && (this.imageKey.equals(this.imageView.getTag()));
  }

  /**
   * Clearing the tag first makes any pending load from an earlier binding of this view ignore its
   * result.
   */
  public void loadImage()
  {
    this.imageView.setTag(null);
    if (this.progressBar != null)
      this.progressBar.setVisibility(8);
    // Ids below 1 mean no image, so the default icon is shown.
    if ((this.post.imageId == null) || (this.post.imageId.longValue() < 1L))
    {
      this.imageView.setImageBitmap(ImageUtil.getDefaultProfileIcon());
      return;
    }
    if (this.post.image != null)
      this.imageView.setImageBitmap(this.post.image);
    this.imageKey = UserImageKey.makeUserImageKey(this.post.imageId.longValue());
    Bitmap localBitmap = BitmapMemoryCache.getBitmap(this.imageKey);
    if (localBitmap != null)
    {
      this.imageView.setImageBitmap(localBitmap);
      return;
    }
    // The tag is set only on the async path; memory hits and missing ids leave it null.
    this.imageView.setTag(this.imageKey);
    if (this.progressBar != null)
      this.progressBar.setVisibility(0);
    if (this.post.image == null)
      this.imageView.setImageBitmap(ImageUtil.getDefaultProfileIcon());
    new DiskImageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[0]);
  }

  /**
   * Network result; it is dropped if the view has since been bound to another key.
   */
  @Override
  public void onResult(ImageDownloadTask.ImageResult paramImageResult)
  {
    if (this.imageView == null)
      return;
    if (!isTagCurrent())
      return;
    if (this.progressBar != null)
      this.progressBar.setVisibility(8);
    if ((paramImageResult.success) && (paramImageResult.bitmap != null))
    {
      this.imageView.setImageBitmap(paramImageResult.bitmap);
      return;
    }
    this.imageView.setImageBitmap(ImageUtil.getDefaultProfileIcon());
  }

  /**
   * Reads the disk cache off the main thread and promotes hits to the memory cache. A miss starts
   * a network download.
   */
  private class DiskImageTask extends AsyncTask<Integer, Void, Bitmap>
  {
    private DiskImageTask()
    {
    }

    @Override
    protected Bitmap doInBackground(Integer... paramArrayOfInteger)
    {
      Bitmap localBitmap = BitmapDiskCache.loadBitmap(ImageLoader.this.imageKey);
      if (localBitmap != null)
        BitmapMemoryCache.cacheBitmap(ImageLoader.this.imageKey, localBitmap);
      return localBitmap;
    }

    @Override
    protected void onPostExecute(Bitmap paramBitmap)
    {
      super.onPostExecute(paramBitmap);
      // Skips both display and download if the view was rebound while the disk was read.
      if (!ImageLoader.this.isTagCurrent())
        return;
      if (paramBitmap == null)
      {
        // not on disk, fetch it from the server
        new ImageDownloadTask(ImageLoader.this, ImageLoader.this.post.imageId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Long[0]);
        return;
      }
      ImageLoader.this.imageView.setImageBitmap(paramBitmap);
      if (ImageLoader.this.progressBar != null)
        ImageLoader.this.progressBar.setVisibility(8);
    }
  }
}
