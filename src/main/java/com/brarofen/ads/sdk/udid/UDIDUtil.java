/*
 * Returns one device id for the process's lifetime. It looks first in memory, then in the
 * preferences, and only then makes a new id and stores it.
 */
package com.brarofen.ads.sdk.udid;

import android.content.Context;
import android.text.TextUtils;

import com.brarofen.ads.sdk.utils.ConfigPrefs;

import java.util.UUID;

/**
 * The device id the SDK sends: made once, then kept in the SDK's preferences.
 */
public class UDIDUtil {

  private static String udid;

  /**
   * synchronized, so two threads asking at the same time cannot make and store two different ids.
   */
  public static synchronized String getUdid(Context context) {
    // An empty value counts as missing, both in memory and in the preferences.
    if (TextUtils.isEmpty(udid)) {
      udid = ConfigPrefs.getString(context, "udid");
      if (TextUtils.isEmpty(udid)) {
        // A random UUID with its dashes removed, which leaves 32 hex characters.
        udid = UUID.randomUUID().toString().replace("-", "");
        ConfigPrefs.putString(context, "udid", udid);
      }
    }
    return udid;
  }
}
