/*
 * Reads device and app facts from Android system services and builds the common request parameters
 * the SDK sends. addDeviceParams puts the stored app id, the UDID, the hashed IMEI and MAC when
 * present, the SDK version and the host package name into one map. Version code and name are
 * cached in static fields after a successful lookup, so later calls skip the package manager.
 */
package com.brarofen.ads.sdk.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.brarofen.ads.sdk.udid.UDIDUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Miscellaneous utilities.
 */
public class DeviceUtils {

  public static boolean isSdkAtLeast(int sdk) {
    return getSdkVersion() >= sdk;
  }

  public static int getSdkVersion() {
    return Build.VERSION.SDK_INT;
  }
  
  /**
   * Returns null instead of throwing when the phone-state permission is missing, so callers need
   * only an emptiness check.
   */
  public static String getImei(Context context) {
    TelephonyManager tm =
      (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE); 
    try {
      return tm.getDeviceId();
    } catch (SecurityException e) {
      // Without the privileged phone-state permission, current releases refuse the device id.
      return null;
    }
  }
  
  public static String getMacAddress(Context context) {
    WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    WifiInfo wi = wm.getConnectionInfo();
    
    if (wi != null) {
      return wi.getMacAddress();
    }
    
    return null;
  } 
  
  public static boolean isExternalStorageMounted() {
    return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
  }
  
  /**
   * Fills params in place and returns it, creating a map when params is null. With a null context
   * nothing is added, and a null params comes back as null. Existing entries under the same keys
   * are overwritten.
   */
  public static Map<String, String> addDeviceParams(
      Context context, Map<String, String> params) {
    if(context != null){
      if(params == null){
        params = new HashMap<String, String>();
      }
      params.put("pid", ConfigPrefs.getString(context, "appId"));
      params.put("udid", UDIDUtil.getUdid(context));
      
      String imei = DeviceUtils.getImei(context);
      // The raw IMEI and MAC never go into the map; only their HashUtils.hash form does, and only
      // when the value is non-empty.
      if (!TextUtils.isEmpty(imei)) {
        params.put("imei", HashUtils.hash(imei));
      }
      
      String mac = DeviceUtils.getMacAddress(context);
      if (!TextUtils.isEmpty(mac)) {
        params.put("mac", HashUtils.hash(mac));
      }
      
      params.put("adsdk_version", "1.4.0");
      params.put("media_pn", context.getPackageName());
      
    }
    return params;
  }

  /**
   * Compute and get device's available external storage size.
   * <p>
   * Caller should check whether external storage state is "MEDIA_MOUNTED" before calling this method
   * .
   * </p>
   * 
   * @return The number of available bytes
   */
  public static long getAvailableStorage() {

    StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
    long availableBlocks = stat.getAvailableBlocks();
    long blockSize = stat.getBlockSize();
    // Bytes are available blocks times block size in long arithmetic. For example, 1000 blocks of
    // 4096 bytes give 4,096,000 bytes, which the log shows as 3 MB because the division truncates.
    long availableStorage = blockSize * availableBlocks;
    long totalStorageSizeM = availableStorage / (1024 * 1024);
    Log.d("Ads_SystemUtil", "Available MB : " + totalStorageSizeM);
    return availableStorage;
  }

  public static PackageInfo getPackageInfo(Context context, String packageName, int flag) {

    PackageManager packageManager = context.getPackageManager();
    PackageInfo pi = null;
    try {
      pi = packageManager.getPackageInfo(packageName, flag);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    } catch (RuntimeException e) {
      e.printStackTrace();
    }
    return pi;

  }
  
  private static int versionCode = 0;
  
  /**
   * A zero result is never cached, so a failed lookup returns 0 and asks the package manager again
   * on the next call.
   */
  public static int getVersionCode(Context ctx){
    if (versionCode != 0) {
      return versionCode;
    }
    int v = 0;
    try {
      v = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
      versionCode = v;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    } catch (RuntimeException e) {
      e.printStackTrace();
    }
    return v;
  }

  private static String versionName = null;

  /**
   * Unlike the version code, a failed lookup is cached as an empty string, so it is not retried
   * for the life of the process.
   */
  public static String getVersionName(Context ctx) {
    if (versionName == null) {
      PackageInfo packageInfo = getPackageInfo(ctx, ctx.getPackageName(), 0);
      if (packageInfo != null) {
        versionName = packageInfo.versionName;
      } else {
        versionName = "";
      }
    }

    return versionName;
  }
  
  
}
