package com.brarofen.ads.sdk.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.Button;
import android.widget.ListView;

import com.brarofen.ads.example.Screens;
import com.brarofen.ads.sdk.Ads;
import com.brarofen.ads.sdk.AppWallActivity;
import com.brarofen.ads.sdk.DownloadService;
import com.brarofen.ads.sdk.StandIn;
import com.brarofen.ads.sdk.utils.ResourceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import standin.AdServerStandIn;

/** The download from a list item's install button to the install intent. DownloadManager keeps the first application context it is given, so each test that follows it to a started activity or a notification has a class, and so a JVM, of its own. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

  @Test
  public void aListItemsInstallButtonDownloadsThroughTheProxyAndStartsTheInstall()
      throws Exception {
    Context context = StandIn.initSdk();
    StandIn.mountStorage();
    final AdServerStandIn server = StandIn.server();
    Ads.showAppWall(context, StandIn.TAG);
    AppWallActivity wall = StandIn.openStarted(AppWallActivity.class);
    final ListView list = (ListView) wall.findViewById(ResourceUtils.getIdId("wdj_apps_list"));
    // Waits for more than one child, so that row 0 is a bound app row before its button is looked
    // up.
    Screens.waitFor(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return list.getChildCount() > 1;
      }
    });
    Button install = (Button) list.getChildAt(0).findViewById(
        ResourceUtils.getIdId("action_button"));
    // The click starts the download. The getView call that follows rebinds row 0 through the
    // adapter, and the download count of one checked later shows that the rebinding did not start
    // a second download.
    install.performClick();
    // the row bound again before the first progress: still one download
    list.getAdapter().getView(0, list.getChildAt(0), list);

    Application app = (Application) context;
    List<String> services = new ArrayList<String>();
    // Drains every started service intent, because other services may have been started before
    // DownloadService.
    for (Intent service = shadowOf(app).getNextStartedService(); service != null;
        service = shadowOf(app).getNextStartedService()) {
      services.add(service.getComponent().getClassName());
    }
    assertTrue(services.contains(DownloadService.class.getName()));
    // Polls because the install intent is started only once the download from the live server
    // finishes.
    final Intent installIntent = awaitStartedActivity(app);
    assertEquals(Intent.ACTION_VIEW, installIntent.getAction());
    assertEquals("application/vnd.android.package-archive", installIntent.getType());
    File apk = new File(installIntent.getData().getPath());
    // The APK is saved in wdj_ads on external storage, under its package name.
    assertEquals(new File(Environment.getExternalStorageDirectory(),
        "wdj_ads/com.example.puzzlegarden.apk"), apk);
    // Compares the saved file's digest with the server's for that package, so a truncated or
    // altered file fails here.
    assertEquals(server.apkMd5("com.example.puzzlegarden"),
md5(apk));
    Notification done = shadowOf((NotificationManager) context.getSystemService(
        Context.NOTIFICATION_SERVICE)).getNotification(1001);
    assertEquals("下载完成! 点击安装", shadowOf(done).getContentText().toString());
    // the finished app leaves the list
    assertFalse(Screens.visibleTexts(list).contains("Puzzle Garden"));

    // downloaded already: the next tap installs at once, without a new download
    int downloads = server.downloads().size();
    assertEquals(1, downloads);
    AppInfo again = new AppInfo();
    again.packageName = "com.example.puzzlegarden";
    again.versionName = "1.2.0";
    // Same package and version 1.2.0 as the saved APK: the call returns true and starts an intent
    // for the same path. With version 1.3.0 it returns false.
    assertTrue(AppListAdapter.installIfDownloaded(context, again));
    assertEquals(apk.getPath(), shadowOf(app).getNextStartedActivity().getData().getPath());
    again.versionName = "1.3.0";
    assertFalse(AppListAdapter.installIfDownloaded(context, again));
    assertEquals(downloads, server.downloads().size());
  }

  private static Intent awaitStartedActivity(final Application app) throws Exception {
    final AtomicReference<Intent> started = new AtomicReference<Intent>();
    // Each poll pops one started-activity intent and stops at the first one present; since
    // openStarted already popped the wall, that is the install intent.
    Screens.waitFor(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        started.set(shadowOf(app).getNextStartedActivity());
        return started.get() != null;
      }
    });
    return started.get();
  }

  private static String md5(File file) throws Exception {
    java.io.FileInputStream in = new java.io.FileInputStream(file);
    // The stream is closed in finally even when the digest throws.
    try {
      return com.brarofen.ads.sdk.utils.AESUtil.md5Digest(in);
    } finally {
      in.close();
    }
  }
}
