package com.evnera.util.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.jakewharton.disklrucache.DiskLruCache;
import com.evnera.util.date.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Process-wide disk cache of PNG-encoded bitmaps. Every method acts as a miss or a no-op when the
 * cache cannot be opened.
 */
public class BitmapDiskCache
{
  private static DiskLruCache diskCache;

  public static Bitmap loadBitmap(String paramString)
  {
    DiskLruCache localDiskLruCache = getDiskCache();
    if (localDiskLruCache == null)
      return null;
    Bitmap localBitmap = null;
    DiskLruCache.Snapshot localSnapshot = null;
    try
    {
      localSnapshot = localDiskLruCache.get(paramString);
      if (localSnapshot == null)
        return null;
      InputStream localInputStream = localSnapshot.getInputStream(0);
      if (localInputStream != null)
        localBitmap = BitmapFactory.decodeStream(new BufferedInputStream(localInputStream, 8192));
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
    }
    finally
    {
      // The snapshot is closed on every path, including a failed decode.
      if (localSnapshot != null)
        localSnapshot.close();
    }
    return localBitmap;
  }

  /**
   * Synchronized so concurrent loader threads open a single instance. A failed open is logged and
   * retried on the next call.
   */
  private static synchronized DiskLruCache getDiskCache()
  {
    if (diskCache == null)
    {
      try
      {
        // 20 MB, one value per entry
        diskCache = DiskLruCache.open(openCacheDirectory(CustomApplication.appContext, "image_cache"), 1, 1, 20971520L);
      }
      catch (Exception localException)
      {
        Logger.logError(localException);
      }
    }
    return diskCache;
  }

  /**
   * Internal cache is used only when external storage is both unmounted and removable; otherwise
   * the external cache dir is used.
   */
  private static File openCacheDirectory(Context paramContext, String paramString)
  {
    File localFile;
    if ((!"mounted".equals(Environment.getExternalStorageState())) && (Environment.isExternalStorageRemovable()))
      localFile = paramContext.getCacheDir();
    else
      localFile = paramContext.getExternalCacheDir();
    return new File(localFile.getPath() + File.separator + paramString);
  }

  public static void putBitmap(String paramString, Bitmap paramBitmap)
  {
    DiskLruCache localDiskLruCache = getDiskCache();
    if (localDiskLruCache == null)
      return;
    // Existing keys are never overwritten, so the first bytes stored under a key stay.
    if (containsKey(paramString))
      return;
    DiskLruCache.Editor localEditor = null;
    try
    {
      localEditor = localDiskLruCache.edit(paramString);
      // edit() returns null while another edit of the same key is open.
      if (localEditor == null)
        return;
      if (writeBitmap(paramBitmap, localEditor))
      {
        localDiskLruCache.flush();
        localEditor.commit();
        Logger.log("cache_test_DISK_image put on disk cache " + paramString);
        return;
      }
      // Abort discards the partial write when compress() reports failure.
      localEditor.abort();
      Logger.log("cache_test_DISK_ERROR on: image put on disk cache " + paramString);
      return;
    }
    catch (IOException localIOException)
    {
      Logger.log("cache_test_DISK_ERROR on: image put on disk cache " + paramString);
      if (localEditor != null)
      {
        try
        {
          localEditor.abort();
        }
        catch (IOException localIOException2)
        {
        }
      }
    }
  }

  /**
   * Returns the compress() result. The stream is closed even if compression throws. PNG is
   * lossless, so quality 100 has no effect.
   */
  private static boolean writeBitmap(Bitmap paramBitmap, DiskLruCache.Editor paramEditor)
    throws IOException
  {
    OutputStream localObject = null;
    try
    {
      BufferedOutputStream localBufferedOutputStream = new BufferedOutputStream(paramEditor.newOutputStream(0), 8192);
      localObject = localBufferedOutputStream;
      boolean bool = paramBitmap.compress(Bitmap.CompressFormat.PNG, 100, localBufferedOutputStream);
      return bool;
    }
    finally
    {
      if (localObject != null)
        localObject.close();
    }
  }

  /**
   * Opens and immediately closes a snapshot. I/O errors count as absent.
   */
  public static boolean containsKey(String paramString)
  {
    DiskLruCache localDiskLruCache = getDiskCache();
    if (localDiskLruCache == null)
      return false;
    try
    {
      DiskLruCache.Snapshot localSnapshot = localDiskLruCache.get(paramString);
      boolean bool1 = localSnapshot != null;
      if (localSnapshot != null)
        localSnapshot.close();
      return bool1;
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
    }
    return false;
  }
}
