/*
 * Static helpers that read device and app facts from Android services: SDK level, phone and Wi-Fi
 * identifiers, external storage state and free space, and package version info. addCommonParams
 * combines several of them into the parameters attached to requests, hashing the device id and MAC
 * before adding them. Version code and name are cached in static fields after a lookup.
 */
package com.brarofen.ads.sdk.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.brarofen.ads.sdk.udid.UDIDUtil;

import java.util.HashMap;
import java.util.Map;

public class SystemUtil {
  
  public static boolean isSdkVersionAtLeast(int version) {
    return getSdkVersion() >= version;
  }
  
  public static int getSdkVersion() {
    return android.os.Build.VERSION.SDK_INT;
  }
  
  public static String getDeviceId(Context context) {
    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    try {
      return tm.getDeviceId();
    } catch (SecurityException e) {
      // Without the privileged phone-state permission, current releases refuse the device id.
      return null;
    }
  }
  
  /**
   * Null when Wi-Fi gives no connection info.
   */
  public static String getMacAddress(Context context) {
    WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    WifiInfo wifiInfo = wifi.getConnectionInfo();
    if (wifiInfo != null) {
      return wifiInfo.getMacAddress();
    } else {
      return null;
    }
  }
  
  public static boolean isExternalStorageMounted() {
    String state = Environment.getExternalStorageState();
    return state.equals(Environment.MEDIA_MOUNTED);
  }
  
  /**
   * Writes into the given map and returns it, or a new map when params is null; with a null
   * context nothing is added and params is returned as passed, possibly null. imei and mac are
   * added only when a value was read, and each goes through HashUtils.hash first.
   */
  public static Map<String, String> addCommonParams(final Context context,
                                                    final Map<String, String> params) {
    if (context != null) {
      Map<String, String> allParams = params;
      if (allParams == null) {
        allParams = new HashMap<String, String>();
      }
      allParams.put("pid", ConfigPrefs.getString(context, "appId"));
      allParams.put("udid", UDIDUtil.getUdid(context));
      
      String deviceId = getDeviceId(context);
      if (!TextUtils.isEmpty(deviceId)) {
        allParams.put("imei", HashUtils.hash(deviceId));
      }
      String macAddress = getMacAddress(context);
      if (!TextUtils.isEmpty(macAddress)) {
        allParams.put("mac", HashUtils.hash(macAddress));
      }
      allParams.put("adsdk_version", "1.3.1");
      allParams.put("media_pn", context.getPackageName());
      return allParams;
    }
    return params;
  }
  
  public static long getAvailableStorage() {
    StatFs base = new StatFs(Environment.getExternalStorageDirectory().getPath());
    // Cast to long before multiplying so the product cannot overflow int; e.g. 4096-byte blocks ×
    // 1,000,000 blocks = 4,096,000,000 bytes, beyond int range. The result is in bytes; the MB
    // figure is only logged, e.g. 4096000000 / 1048576 = 3906.
    long availableBytes = (long) base.getBlockSize() * base.getAvailableBlocks();
    long availableMegB = availableBytes / (1024 * 1024);
    Log.d("Ads_" + SystemUtil.class.getSimpleName(), "Available MB : " + availableMegB);
    return availableBytes;
  }
  
  /**
   * Returns null when the package is not found or the lookup throws a RuntimeException.
   */
  public static PackageInfo getPackageInfo(final Context context, final String packageName,
                                           final int flags) {
    PackageManager pm = context.getPackageManager();
    PackageInfo info = null;
    try {
      info = pm.getPackageInfo(packageName, flags);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    } catch (RuntimeException e) {
      e.printStackTrace();
    }
    return info;
  }
  
  /**
   * 0 and null mean nothing is cached yet.
   */
  private static int versionCode = 0;
  private static String versionName = null;
  
  /**
   * Only a nonzero code is cached; a failed lookup returns 0 and is tried again on the next call,
   * as is an app whose version code really is 0.
   */
  public static int getVersionCode(final Context context) {
    if (versionCode != 0) {
      return versionCode;
    }
    try {
      PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
          context.getPackageName(), 0);
      versionCode = packageInfo.versionCode;
      return versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    } catch (RuntimeException e) {
      e.printStackTrace();
    }
    return 0;
  }
  
  /**
   * A failed lookup is cached as the empty string, so it is never tried again.
   */
  public static String getVersionName(final Context context) {
    if (versionName == null) {
      final PackageInfo info = getPackageInfo(context, context.getPackageName(), 0);
      if (info != null) {
        versionName = info.versionName;
      } else {
        versionName = "";
      }
    }
    return versionName;
  }
}
