/*
 * Answers connectivity questions from the active network that ConnectivityManager reports.
 * getNetworkType reads the SDK-wide context and hands the mapping to getNetworkTypeOf, which
 * callers holding their own NetworkInfo can use directly.
 */
package com.brarofen.ads.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {
  
  private static boolean alwaysConnected = false;
  
  /**
   * Check whether context has Internet access
   * 
   * @param context
   * @return
   *        true if the network is connected
   *        false otherwise.
   */
  public static boolean isNetworkConnected(Context context) {
    if (alwaysConnected) {
      return true;
    }
    
    ConnectivityManager cm =
        (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
    if (networkInfo != null && networkInfo.isConnected()) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Get current network type.
   * 
   * @return 0 for a mobile network, 1 for any other connected network, -1 if not connected.
   */
  public static int getNetworkType() {
    ConnectivityManager cm = (ConnectivityManager) SdkContext.getContext()
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo;
    // A NullPointerException thrown by getActiveNetworkInfo is mapped to -1, the same result as
    // having no network.
    try {
      networkInfo = cm.getActiveNetworkInfo();
    } catch (NullPointerException e1) {
      e1.printStackTrace();
      return -1;
    }
    return getNetworkTypeOf(networkInfo);
  }
  
  /**
   * Get specific network's type.
   * 
   * @param networkInfo
   *          The NetworkInfo object contains the specific network type.
   */
  public static int getNetworkTypeOf(NetworkInfo networkInfo) {
    // A network that exists but is not yet connected counts as no network. For example, connected
    // Wi-Fi gives 1 and connected mobile data gives 0.
    if (networkInfo == null || !networkInfo.isConnected()) {
      return -1;
    }

    if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
      return 0;
    } else {
      return 1;
    }
  }
}
