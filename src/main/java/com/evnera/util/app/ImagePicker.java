/*
 * Builds intents to pick an image document or to capture one with the camera, and turns the
 * activity result into a Uri. createCameraIntent reserves a timestamped PNG path in the public
 * Pictures directory and remembers it as the pending file. handleActivityResult must therefore be
 * called on the same instance so it can fall back to that file, media-scan it, or delete it.
 */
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
  /**
   * File Uri of the camera output, set by createCameraIntent and cleared by handleActivityResult.
   */
  private Uri pendingImageUri;
  private Activity activity;

  public ImagePicker(Activity activity)
  {
    this.activity = activity;
  }

  private File createImageFile()
  {
    // Names have one-second resolution, so two captures within the same second get the same file
    // name.
    String fileName = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), fileName + ".png");
  }

  public Intent createGalleryIntent()
  {
    // Below API 19 the generic content chooser is used; from API 19 the document picker is used.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
    {
      Intent intent = new Intent("android.intent.action.GET_CONTENT");
      intent.setType("image/*");
      intent.addCategory("android.intent.category.OPENABLE");
      return intent;
    }
    Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
    intent.addCategory("android.intent.category.OPENABLE");
    intent.setType("image/*");
    return intent;
  }

  /**
   * On success this returns the picked URI, or else the camera file. Otherwise it deletes the
   * pending camera file. Any exception yields null.
   */
  public Uri handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
  {
    try
    {
      if (resultCode == Activity.RESULT_OK)
      {
        // prefer the picked content, fall back to the camera output file
        Uri uri = ((data != null) && (data.getData() != null)) ? data.getData() : this.pendingImageUri;
        if (this.pendingImageUri != null)
          MediaScannerConnection.scanFile(activity, new String[] { this.pendingImageUri.getPath() }, new String[] { "image/jpeg", "image/png" }, null);
        this.pendingImageUri = null;
        return uri;
      }
      if (this.pendingImageUri != null)
      {
        // On a cancel or failure the unused camera file is deleted.
        new File(this.pendingImageUri.getPath()).delete();
        this.pendingImageUri = null;
      }
      return null;
    }
    catch (Exception e)
    {
    }
    return null;
  }

  public Intent createCameraIntent()
  {
    Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
    if (intent.resolveActivity(this.activity.getPackageManager()) != null)
    {
      try
      {
        File file = createImageFile();
        if (file != null)
        {
          this.pendingImageUri = Uri.fromFile(file);
          // The camera app receives a content Uri from the FileProvider, while pendingImageUri
          // keeps the file Uri whose path is used later.
          intent.putExtra("output", FileProvider.getUriForFile(this.activity, CustomApplication.appContext.getPackageName() + ".provider", file));
        }
      }
      catch (Exception e)
      {
      }
    }
    // If no camera app resolves, or file creation throws, the intent comes back without an output
    // extra and the pending Uri unchanged.
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    return intent;
  }
}
