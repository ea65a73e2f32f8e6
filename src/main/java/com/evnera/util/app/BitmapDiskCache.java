/*
 * Stores bitmaps as lossless PNG files in a 20 MB disk LRU cache under an "image_cache" directory,
 * keyed by string. The cache is opened lazily through a synchronized accessor. If opening fails,
 * loadBitmap returns null, containsKey returns false and putBitmap does nothing. putBitmap skips
 * keys that are already present, writes the entry through an editor, then commits it or aborts it.
 * loadBitmap decodes the entry's single value from a snapshot and closes the snapshot afterwards.
 */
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

public class BitmapDiskCache
{
  /**
   * Shared instance, null until the first successful open; a failed open leaves it null, so the
   * next call tries again.
   */
  private static DiskLruCache diskCache;

  public static Bitmap loadBitmap(String key)
  {
    DiskLruCache cache = getDiskCache();
    if (cache == null)
      return null;
    Bitmap bitmap = null;
    DiskLruCache.Snapshot snapshot = null;
    try
    {
      snapshot = cache.get(key);
      if (snapshot == null)
        return null;
      InputStream in = snapshot.getInputStream(0);
      // decodeStream yields null for data it cannot decode, so the caller sees a miss.
      if (in != null)
        bitmap = BitmapFactory.decodeStream(new BufferedInputStream(in, 8192));
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      // Closing in finally releases the entry's stream even when decoding throws.
      if (snapshot != null)
        snapshot.close();
    }
    return bitmap;
  }

  private static synchronized DiskLruCache getDiskCache()
  {
    if (diskCache == null)
    {
      try
      {
        // 20 MB, one value per entry
        diskCache = DiskLruCache.open(openCacheDirectory(CustomApplication.appContext, "image_cache"), 1, 1, 20971520L);
      }
      catch (Exception e)
      {
        Logger.logError(e);
      }
    }
    return diskCache;
  }

  private static File openCacheDirectory(Context context, String name)
  {
    File dir;
    // The internal cache directory is used only when external storage is unmounted and removable;
    // every other state uses the external cache directory.
    if ((!"mounted".equals(Environment.getExternalStorageState())) && (Environment.isExternalStorageRemovable()))
      dir = context.getCacheDir();
    else
      dir = context.getExternalCacheDir();
    return new File(dir.getPath() + File.separator + name);
  }

  public static void putBitmap(String key, Bitmap bitmap)
  {
    DiskLruCache cache = getDiskCache();
    if (cache == null)
      return;
    // Existing entries are never overwritten: a second put under the same key keeps the first
    // image.
    if (containsKey(key))
      return;
    DiskLruCache.Editor editor = null;
    try
    {
      editor = cache.edit(key);
      // The library returns null while another edit of this key is in progress, so this write is
      // skipped.
      if (editor == null)
        return;
      if (writeBitmap(bitmap, editor))
      {
        cache.flush();
        editor.commit();
        Logger.log("cache_test_DISK_image put on disk cache " + key);
        return;
      }
      editor.abort();
      Logger.log("cache_test_DISK_ERROR on: image put on disk cache " + key);
      return;
    }
    catch (IOException e)
    {
      Logger.log("cache_test_DISK_ERROR on: image put on disk cache " + key);
      if (editor != null)
      {
        try
        {
          editor.abort();
        }
        catch (IOException ignored)
        {
        }
      }
    }
  }

  private static boolean writeBitmap(Bitmap bitmap, DiskLruCache.Editor editor)
    throws IOException
  {
    OutputStream out = null;
    try
    {
      out = new BufferedOutputStream(editor.newOutputStream(0), 8192);
      // Quality 100 has no effect for PNG; a false result from compress makes putBitmap abort the
      // edit.
      return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    finally
    {
      if (out != null)
        out.close();
    }
  }

  public static boolean containsKey(String key)
  {
    DiskLruCache cache = getDiskCache();
    if (cache == null)
      return false;
    try
    {
      DiskLruCache.Snapshot snapshot = cache.get(key);
      boolean found = snapshot != null;
      // The snapshot must be closed even though only its presence is used.
      if (snapshot != null)
        snapshot.close();
      return found;
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    return false;
  }
}
