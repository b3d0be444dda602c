/*
 * Opens the confirm screen that AdWidgetFragment.show starts for one banner app and checks both of
 * its buttons. Cancel finishes the activity without giving the app to DownloadManager, and the
 * screen's request queue stops when it is destroyed. Download finishes the activity; the apk fetch
 * and a banner_confirm impression then follow from background work. Apps come from
 * StandIn.loadApps for the banner format: index 0 is Puzzle Garden and index 1 is Rocket Race.
 */
package com.brarofen.ads.sdk;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.brarofen.ads.example.Screens;
import com.brarofen.ads.sdk.fragment.AdWidgetFragment;
import com.brarofen.ads.sdk.loader.AppInfo;
import com.brarofen.ads.sdk.loader.DownloadManager;
import com.brarofen.ads.sdk.loader.Fetcher;
import com.brarofen.ads.sdk.log.LogHelper;
import com.brarofen.ads.sdk.utils.ResourceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.Callable;

import standin.AdServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class ConfirmScreenTest {

  @Test
  public void cancelClosesWithoutADownload() throws Exception {
    Context context = StandIn.initSdk();
    AppInfo app = StandIn.loadApps(context, Fetcher.AdFormat.banner).get(0);
    AdWidgetFragment.show(context, LogHelper.AdType.banner, app);
    // The activity is built with a controller from the intent that show started, so the test can
    // drive pause, stop and destroy itself later.
    ActivityController<AppWidgetContainerActivity> controller = Robolectric.buildActivity(
        AppWidgetContainerActivity.class,
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
    AppWidgetContainerActivity screen = controller.get();

    List<String> texts = Screens.visibleTexts(screen.getWindow().getDecorView());
    // Passing texts.toString() as the message lists every visible text if the title is missing.
    assertTrue(texts.toString(), texts.contains("下载「Puzzle Garden」？"));
    assertTrue(texts.contains("120000次下载  5.0MB"));
    assertTrue(texts.contains("Calm and clever."));

    screen.findViewById(ResourceUtils.getIdId("wdj_ad_widget_cancel")).performClick();
    assertTrue(screen.isFinishing());
    // No DownloadManager entry for the app's bidId shows that cancel started no download.
    assertNull(DownloadManager.getInstance().getAppInfo(app.bidId));

    // closed, the screen's request queue stops
    final int open = StandIn.volleyThreads();
    // The thread count is taken after finish but before destroy. Destroying the activity must
    // lower it.
    controller.pause().stop().destroy();
    Screens.waitFor(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return StandIn.volleyThreads() < open;
      }
    });
  }

  @Test
  public void downloadStartsTheDownloadAndCloses() throws Exception {
    Context context = StandIn.initSdk();
    StandIn.mountStorage();
    final AdServerStandIn server = StandIn.server();
    AppInfo app = StandIn.loadApps(context, Fetcher.AdFormat.banner).get(1);
    AdWidgetFragment.show(context, LogHelper.AdType.banner, app);
    AppWidgetContainerActivity screen = StandIn.openStarted(AppWidgetContainerActivity.class);

    screen.findViewById(ResourceUtils.getIdId("wdj_ad_widget_download")).performClick();
    // The screen finishes at once, but the download of the second app and its impression arrive
    // later, hence the wait.
    assertTrue(screen.isFinishing());
    Screens.waitFor(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return server.downloads().contains("/apk/com.example.rocketrace.apk");
      }
    });
    assertTrue(server.impressions().contains("/impression?bidId=1002&adformat=banner_confirm"));
  }
}
