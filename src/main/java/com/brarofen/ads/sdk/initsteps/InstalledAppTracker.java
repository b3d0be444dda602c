/*
 * A static synchronized set of package names, shared by every receiver instance. load adds all
 * installed packages. onReceive adds or removes the one named in each broadcast's data URI.
 */
package com.brarofen.ads.sdk.initsteps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The packages installed on the device, kept current by the package broadcasts once
 * InstalledAppStep has registered it.
 */
public class InstalledAppTracker extends BroadcastReceiver {

  public static final Set<String> installedPackages =
      Collections.synchronizedSet(new HashSet<String>());

  static void load(Context context) {
    // Flags 0 ask for no extra details; only the names are kept, and names already in the set stay
    // as they are.
    for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
      installedPackages.add(info.packageName);
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // The scheme-specific part of a package: URI is the bare package name.
    String packageName = intent.getData().getSchemeSpecificPart();
    if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
      installedPackages.remove(packageName);
    } else {
      // Any action other than removal counts as an addition; the filter InstalledAppStep registers
      // lets only these two actions through.
      installedPackages.add(packageName);
    }
  }
}
