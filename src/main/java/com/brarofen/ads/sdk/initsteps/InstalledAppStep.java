/*
 * Registers InstalledAppTracker for package additions and removals, then fills its set with the
 * packages installed now.
 */
package com.brarofen.ads.sdk.initsteps;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.brarofen.ads.sdk.Ads;

/**
 * Starts InstalledAppTracker: the packages installed now, then each one added or removed.
 */
public class InstalledAppStep extends Ads.InitStep {

  @Override
  protected void onStart(Context context) throws Exception {
    IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
    filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
    // Package broadcasts carry a package: URI, so without this scheme the filter would match none
    // of them.
    filter.addDataScheme("package");
    context.registerReceiver(new InstalledAppTracker(), filter);
    // Loading after registering means a package added in between is still caught by the receiver.
    InstalledAppTracker.load(context);
  }

  @Override
  protected void onStart(Context context, String appKey, String channel) throws Exception {
    // the tracker runs from the context-only start on
  }
}
