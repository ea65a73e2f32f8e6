package com.evnera.util.app;

import android.graphics.Bitmap;
import android.util.LruCache;

public class BitmapMemoryCache
{
  // 5 MB, sized by bitmap bytes
  private static LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(5242880)
  {
    // Counting bytes makes the 5 MB limit real. A single bitmap larger than that is evicted at
    // once.
    @Override
    protected int sizeOf(String paramAnonymousString, Bitmap paramAnonymousBitmap)
    {
      return paramAnonymousBitmap.getByteCount();
    }
  };

  public static Bitmap getBitmap(String paramString)
  {
    return (Bitmap)bitmapCache.get(paramString);
  }

  /**
   * The first bitmap cached under a key wins, and later ones are dropped.
   */
  public static void cacheBitmap(String paramString, Bitmap paramBitmap)
  {
    if (getBitmap(paramString) == null)
      bitmapCache.put(paramString, paramBitmap);
  }
}
