/*
 * Static holders set up by the SDK: the context stored by init and one lazily created Volley
 * RequestQueue.
 */
package com.brarofen.ads.sdk.utils;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the application context that Ads.init hands over, for code that has no context of its own.
 */
public class SdkContext {

  private static Context context;
  private static RequestQueue requestQueue;

  public static void init(Context context) {
    // Stored as given. getContext returns null until init is called.
    SdkContext.context = context;
  }

  public static Context getContext() {
    return context;
  }

  /** The one request queue that preloads, banners and interstitial widgets share. */
  public static synchronized RequestQueue getRequestQueue(Context context) {
    if (requestQueue == null) {
      requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }
    return requestQueue;
  }
}
