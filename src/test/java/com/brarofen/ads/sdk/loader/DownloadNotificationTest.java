/*
 * Checks that the progress notification posted as soon as a download starts carries a tap intent.
 * That intent opens AppWallActivity on the detail page of the app being downloaded. The
 * notification is read before the main looper runs, so it is the in-progress one, posted under the
 * app's bidId.
 */
package com.brarofen.ads.sdk.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.brarofen.ads.sdk.AppWallActivity;
import com.brarofen.ads.sdk.StandIn;
import com.brarofen.ads.sdk.fragment.AppDetailFragment;
import com.brarofen.ads.sdk.utils.ResourceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The download notification's tap. */
@RunWith(RobolectricTestRunner.class)
public class DownloadNotificationTest {

  @Test
  public void theNotificationsTapOpensTheDownloadingAppsDetailPage() throws Exception {
    Context context = StandIn.initSdk();
    StandIn.mountStorage();
    AppInfo app = StandIn.loadApps(context, Fetcher.AdFormat.list).get(1);
    DownloadManager.init(context);
    // No listener is passed, since only the notification is checked.
    DownloadManager.getInstance().startDownload(app, null);

    // still downloading: the main looper has not run the answer yet
    Notification progress = shadowOf((NotificationManager) context.getSystemService(
        Context.NOTIFICATION_SERVICE)).getNotification(app.bidId);
    // The activity is built from the PendingIntent's saved intent, as a tap would launch it.
    Intent tap = shadowOf(progress.contentIntent).getSavedIntent();
    AppWallActivity wall = org.robolectric.Robolectric.buildActivity(AppWallActivity.class, tap)
        .setup().get();
    AppDetailFragment detail = (AppDetailFragment) wall.getSupportFragmentManager()
        .findFragmentByTag("AppDetailFragment");
    assertNotNull(detail);
    assertEquals("Rocket Race ", ((android.widget.TextView) wall.findViewById(
        ResourceUtils.getIdId("app_detail_app_title"))).getText().toString());
  }
}
