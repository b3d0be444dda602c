/*
 * Adapts one static LruCache to Volley's ImageCache, so every ImageLoader that uses any instance
 * of this class shares the same bitmaps.
 */
package com.brarofen.ads.sdk.utils;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * The in-memory bitmap cache of the image loaders, shared by all of them and bounded to an eighth
 * of the heap.
 */
public class ImageCache implements ImageLoader.ImageCache {

  /**
   * The limit is in bytes: for example, a 64 MB heap gives 8 MB of bitmaps.
   */
  private static final LruCache<String, Bitmap> cache =
      new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
          // Counts bytes so the entries use the same unit as the limit. For example, a 100x100
          // ARGB_8888 bitmap has 400-byte rows and counts 40,000.
          return bitmap.getRowBytes() * bitmap.getHeight();
        }
      };

  @Override
  public Bitmap getBitmap(String url) {
    return cache.get(url);
  }

  @Override
  public void putBitmap(String url, Bitmap bitmap) {
    // Adding past the limit evicts the least recently used bitmaps until the cache fits.
    cache.put(url, bitmap);
  }
}
