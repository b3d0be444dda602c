/*
 * Remembers ad apps that are waiting to be installed and finishes their install flow once the
 * system reports a matching package as added. It adds a home-screen shortcut with the app's icon
 * after a short delay and cancels the notification keyed by the ad's bidId. It then drops the
 * pending entry and logs an installed event.
 */
package com.brarofen.ads.sdk;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.brarofen.ads.sdk.launcher.ShortcutUtil;
import com.brarofen.ads.sdk.loader.AppInfo;
import com.brarofen.ads.sdk.log.LogHelper;

import java.util.HashMap;
import java.util.Map;

public class AppChangedReceiver extends BroadcastReceiver {

  /**
   * Keyed by package name; a second cacheAppInfo for the same package replaces the first, and each
   * entry stays until that package is added.
   */
  private static Map<String, AppInfo> pendingApps = new HashMap<String, AppInfo>();

  public static void cacheAppInfo(AppInfo appInfo) {
    pendingApps.put(appInfo.packageName, AppInfo.copy(appInfo));
  }

  @Override
  public void onReceive(final Context context, Intent intent) {
    String action = intent.getAction();
    // Other broadcasts, and packages never cached here, are ignored.
    if (action.equalsIgnoreCase(Intent.ACTION_PACKAGE_ADDED)) {
      String packageName = intent.getData().getSchemeSpecificPart();
      final AppInfo appInfo = pendingApps.get(packageName);
      if (appInfo != null) {
        Bitmap icon = null;
        try {
          Drawable drawable = context.getPackageManager().getApplicationIcon(appInfo.packageName);
          icon = AppInfo.drawableToBitmap(drawable, 0, 0);
        } catch (PackageManager.NameNotFoundException e) {
          e.printStackTrace();
        }
        // A package the system cannot find leaves icon null, so no shortcut is added, but the
        // notification is still canceled and the event logged.
        if (icon != null) {
          final Bitmap iconCopy = icon;
          new Thread() {
            public void run() {
              try {
                // The 1.5-second wait runs on this worker thread, not on the receiver's.
                Thread.sleep(1500);
              } catch (InterruptedException e) {
                e.printStackTrace();
              }
              ShortcutUtil.addShortcutAsync(appInfo.title, appInfo.packageName, iconCopy, -1, null,
                  context, true);
            };
          }.start();
        }
        NotificationManager nm =
            (NotificationManager) context.getApplicationContext().getSystemService(
                Context.NOTIFICATION_SERVICE);
        nm.cancel(appInfo.bidId);
        pendingApps.remove(packageName);
        LogHelper.logAdEvent(context, appInfo, null, null, LogHelper.AdAction.installed, null);
      }
    }
  }

}
