/*
 * A Robolectric test of the SDK's reaction when an app it downloaded is installed. The app's info
 * is cached, the package is installed, and PACKAGE_ADDED is delivered to AppChangedReceiver, for
 * an unrelated package first. The test then checks that only that app's notification is cancelled,
 * that one launcher shortcut is broadcast and the app is started, and that an installed event is
 * logged. The install helper gives each package an icon and a launcher activity.
 */
package com.brarofen.ads.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;

import com.brarofen.ads.example.Screens;
import com.brarofen.ads.sdk.loader.AppInfo;
import com.brarofen.ads.sdk.loader.Fetcher;
import com.brarofen.ads.sdk.log.LogHelper;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import standin.AdServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class AppChangedReceiverTest {

  @Test
  public void installingADownloadedAppAddsItsShortcutCancelsItsNotificationAndLogs()
      throws Exception {
    Context context = StandIn.initSdk();
    final Application app = (Application) context;
    final AdServerStandIn server = StandIn.server();
    // The first ad of a list load, whose bidId also serves as its notification id.
    AppInfo ad = StandIn.loadApps(context, Fetcher.AdFormat.list).get(0);
    // Clears records, so the later log lookup only sees events from this test.
    server.clearRecords();
    NotificationManager notifications =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    notifications.notify(ad.bidId, new Notification());
    // A notification with an unrelated id, which must survive.
    notifications.notify(77, new Notification());
    // Only apps cached here count as downloaded by the SDK.
    AppChangedReceiver.cacheAppInfo(ad);
    ComponentName main = install(context, ad.packageName);
    // An installed app the SDK never cached, to check that it is ignored.
    install(context, "com.example.other");

    // the manifest routes PACKAGE_ADDED to the receiver (Robolectric's own broadcast drops the
    // filter's data scheme, so the broadcasts are handed to it here)
    Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + ad.packageName));
    assertEquals(AppChangedReceiver.class.getName(), context.getPackageManager()
        .queryBroadcastReceivers(added, 0).get(0).activityInfo.name);
    // an app the SDK did not download is left alone
    new AppChangedReceiver().onReceive(context, new Intent(Intent.ACTION_PACKAGE_ADDED,
        Uri.parse("package:com.example.other")));
    new AppChangedReceiver().onReceive(context, added);
    // The ad's notification, keyed by bidId, is cancelled; id 77 stays.
    assertNull(shadowOf(notifications).getNotification(ad.bidId));
    assertNotNull(shadowOf(notifications).getNotification(77));

    final AtomicReference<Intent> shortcut = new AtomicReference<Intent>();
    // The shortcut broadcast arrives asynchronously, so the test waits for it.
    Screens.waitFor(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
          if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(broadcast.getAction())) {
            shortcut.set(broadcast);
          }
        }
        return shortcut.get() != null;
      }
    });
    assertEquals("Puzzle Garden",
        shortcut.get().getStringExtra("android.intent.extra.shortcut.NAME"));
    Intent launch = shortcut.get().getParcelableExtra("android.intent.extra.shortcut.INTENT");
    // The shortcut launches the activity that install registered as the launcher.
    assertEquals(main, launch.getComponent());
    Screens.waitFor(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        // Done once the installed app itself has been started.
        Intent started = shadowOf(app).getNextStartedActivity();
        return started != null && ad.packageName.equals(started.getComponent().getPackageName());
      }
    });

    // The event value is the ordinal written as a string, so reordering AdAction changes what is
    // logged.
    JsonObject installed = StandIn.awaitLogEvent("ad_action",
        String.valueOf(LogHelper.AdAction.installed.ordinal()));
    assertEquals(ad.packageName, installed.getAsJsonObject("params").get("ad_pn").getAsString());
    // Only the shortcut was broadcast, so the unrelated package produced none.
    assertEquals(1, shadowOf(app).getBroadcastIntents().size());
  }

  /** Installs a package with an icon and a launcher activity, as a downloaded app has. */
  private static ComponentName install(Context context, String packageName) {
    ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = packageName;
    // applicationInfo is set, so the package has app info alongside its icon.
    packageManager.installPackage(info);
    // A plain green drawable stands in as the app's icon.
    packageManager.setApplicationIcon(packageName, new ColorDrawable(Color.GREEN));
    ComponentName main = new ComponentName(packageName, packageName + ".Main");
    packageManager.addActivityIfNotPresent(main);
    // MAIN with LAUNCHER is what the package manager matches when it looks for an app's launch
    // activity.
    IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
    filter.addCategory(Intent.CATEGORY_LAUNCHER);
    packageManager.addIntentFilterForActivity(main, filter);
    return main;
  }
}
