/*
 * Keeps decoded bitmaps in a process-wide in-memory LRU map capped at 5 MB of pixel bytes,
 * evicting least recently used entries on overflow.
 */
package com.evnera.util.app;

import android.graphics.Bitmap;
import android.util.LruCache;

public class BitmapMemoryCache
{
  // 5 MB, sized by bitmap bytes
  private static LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(5242880)
  {
    @Override
    protected int sizeOf(String key, Bitmap bitmap)
    {
      return bitmap.getByteCount();
    }
  };

  public static Bitmap getBitmap(String key)
  {
    return bitmapCache.get(key);
  }

  public static void cacheBitmap(String key, Bitmap bitmap)
  {
    // The first bitmap cached under a key wins; later puts never replace it.
    if (getBitmap(key) == null)
      bitmapCache.put(key, bitmap);
  }
}
