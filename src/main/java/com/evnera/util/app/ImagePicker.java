package com.evnera.util.app;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImagePicker
{
  private Uri pendingImageUri;
  private Activity activity;

  public ImagePicker(Activity paramActivity)
  {
    this.activity = paramActivity;
  }

  /**
   * The name is timestamped to the second, so two captures within the same second map to the same
   * file.
   */
  private File createImageFile()
  {
    String str = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), str + ".png");
  }

  public Intent createGalleryIntent()
  {
    // OPEN_DOCUMENT exists only from API 19, so older devices use GET_CONTENT.
    if (Build.VERSION.SDK_INT < 19)
    {
      Intent localIntent2 = new Intent("android.intent.action.GET_CONTENT");
      localIntent2.setType("image/*");
      localIntent2.addCategory("android.intent.category.OPENABLE");
      return localIntent2;
    }
    Intent localIntent1 = new Intent("android.intent.action.OPEN_DOCUMENT");
    localIntent1.addCategory("android.intent.category.OPENABLE");
    localIntent1.setType("image/*");
    return localIntent1;
  }

  /**
   * A resultCode of -1 is RESULT_OK. On success this returns the picked URI, or else the camera
   * file. Otherwise it deletes the pending camera file. Any exception yields null.
   */
  public Uri handleActivityResult(Activity paramActivity, int paramInt1, int paramInt2, Intent paramIntent)
  {
    try
    {
      if (paramInt2 == -1)
      {
        // prefer the picked content, fall back to the camera output file
        Uri localUri = ((paramIntent != null) && (paramIntent.getData() != null)) ? paramIntent.getData() : this.pendingImageUri;
        // Registers the captured file with the media store so it shows up in galleries.
        if (this.pendingImageUri != null)
          MediaScannerConnection.scanFile(paramActivity, new String[] { this.pendingImageUri.getPath() }, new String[] { "image/jpeg", "image/png" }, null);
        this.pendingImageUri = null;
        return localUri;
      }
      if (this.pendingImageUri != null)
      {
        new File(this.pendingImageUri.getPath()).delete();
        this.pendingImageUri = null;
      }
      return null;
    }
    catch (Exception localException)
    {
    }
    return null;
  }

  public Intent createCameraIntent()
  {
    Intent localIntent = new Intent("android.media.action.IMAGE_CAPTURE");
    if (localIntent.resolveActivity(this.activity.getPackageManager()) != null)
    {
      try
      {
        File localFile = createImageFile();
        // If file creation or the provider lookup fails, the intent is still returned, without an
        // output extra.
        if (localFile != null)
        {
          this.pendingImageUri = Uri.fromFile(localFile);
          localIntent.putExtra("output", FileProvider.getUriForFile(this.activity, CustomApplication.appContext.getPackageName() + ".provider", localFile));
        }
      }
      catch (Exception localException)
      {
      }
    }
    // 1 is FLAG_GRANT_READ_URI_PERMISSION.
    localIntent.addFlags(1);
    return localIntent;
  }
}
