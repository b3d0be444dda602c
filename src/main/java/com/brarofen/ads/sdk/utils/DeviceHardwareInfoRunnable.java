/*
 * run collects the hardware facts once and publishes them in a static map. withInstalledApps adds
 * the installed non-system apps to a params map, plus the hardware facts if run has already
 * finished. A request built before run completes therefore carries no hardware keys.
 */
package com.brarofen.ads.sdk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects the device's hardware facts once, off the main thread, and keeps them for the list
 * requests.
 */
public class DeviceHardwareInfoRunnable implements Runnable {

  /**
   * volatile, so a map published by the background thread is seen by other threads. It is
   * unmodifiable, so callers merging it cannot change the shared copy.
   */
  private static volatile Map<String, String> hardwareInfo;

  private final Context context;

  public DeviceHardwareInfoRunnable(Context context) {
    this.context = context.getApplicationContext();
  }

  @Override
  public void run() {
    // Once collected, later runs return at once. Two runs at the same time may both collect; the
    // last one wins, with the same content.
    if (hardwareInfo != null) {
      return;
    }
    Map<String, String> info = new HashMap<String, String>();
    info.put("brand", Build.BRAND);
    info.put("model", Build.MODEL);
    info.put("manufacturer", Build.MANUFACTURER);
    info.put("cpu_abi", Build.CPU_ABI);
    info.put("cpu_cores", String.valueOf(Runtime.getRuntime().availableProcessors()));
    DisplayMetrics dm = context.getResources().getDisplayMetrics();
    // Width, then height, in pixels: for example "1080*1920".
    info.put("resolution", dm.widthPixels + "*" + dm.heightPixels);
    info.put("density", String.valueOf(dm.densityDpi));
    hardwareInfo = Collections.unmodifiableMap(info);
  }

  /**
   * Adds the apps the user installed, as comma-separated package names under "installed_apps", and
   * the hardware facts once they are collected.
   */
  public static Map<String, String> withInstalledApps(Context context, Map<String, String> params) {
    // With no context the params come back unchanged, and may be null.
    if (context == null) {
      return params;
    }
    // A null map is replaced with a new one. Otherwise the caller's own map is filled and
    // returned.
    if (params == null) {
      params = new HashMap<String, String>();
    }
    StringBuilder installed = new StringBuilder();
    List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
    for (PackageInfo packageInfo : packages) {
      ApplicationInfo app = packageInfo.applicationInfo;
      // System apps are skipped. A package with no applicationInfo is kept, because its flags
      // cannot be checked.
      if (app != null && (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
        continue;
      }
      if (installed.length() > 0) {
        installed.append(',');
      }
      installed.append(packageInfo.packageName);
    }
    // The key is always added; it is an empty string when no app qualifies.
    params.put("installed_apps", installed.toString());
    if (hardwareInfo != null) {
      // Hardware keys replace any params of the same name.
      params.putAll(hardwareInfo);
    }
    return params;
  }
}
