package com.brarofen.ads.sdk.utils;

import android.content.Context;

/**
 * Holds the application context that Ads.init hands over, for code that has no context of its own.
 */
public class SdkContext {

  private static Context context;

  public static void init(Context context) {
    SdkContext.context = context;
  }

  public static Context getContext() {
    return context;
  }
}
