/*
 * Checks that the placement API opens the SDK's own screens. Ads.showAppDetail opens the detail
 * page of AppWallActivity for an Ad built by hand, and Ads.showInterstitial opens
 * AppWidgetContainerActivity, whose widget loads an ad for the placement. Each test takes the
 * activity that was started from StandIn.openStarted and reads its views by resource name.
 */
package com.brarofen.ads.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import com.brarofen.ads.example.Screens;
import com.brarofen.ads.sdk.models.Ad;
import com.brarofen.ads.sdk.utils.ResourceUtils;
import com.brarofen.ads.sdk.widget.AppWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** The placement-based API's screens are the SDK's own. */
@RunWith(RobolectricTestRunner.class)
public class PlacementScreensTest {

  @Test
  public void showAppDetailOpensTheAdsDetailPage() throws Exception {
    StandIn.initSdk();
    Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    // The Ad is filled in by the test and not loaded from the server, so the detail page shows
    // exactly these fields.
    Ad ad = new Ad();
    ad.bidId = 42;
    ad.title = "Placement App";
    ad.packageName = "com.example.placement";
    ad.description = "<b>Bold</b> text";
    ad.installedCountStr = "7";
    ad.appsize = 2048;

    Ads.showAppDetail(host, ad);
    AppWallActivity wall = StandIn.openStarted(AppWallActivity.class);
    assertEquals("Placement App ", text(wall, "app_detail_app_title"));
    // installedCountStr is shown as given, and an appsize of 2048 shows as 2.0KB, the two joined
    // by two spaces.
    assertEquals("7次下载  2.0KB", text(wall, "app_detail_app_sub_title"));
    // The HTML description is rendered with its tags removed, so only its text is compared.
    assertEquals("Bold text", text(wall, "app_detail_description_area"));
  }

  @Test
  public void showInterstitialOpensTheInterstitialForThePlacement() throws Exception {
    Context context = StandIn.initSdk();
    Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    Ads.showInterstitial(host, StandIn.TAG);
    AppWidgetContainerActivity screen = StandIn.openStarted(AppWidgetContainerActivity.class);
    final AppWidget widget =
        (AppWidget) screen.findViewById(ResourceUtils.getIdId("wdj_ad_widget_interstitial"));
    Screens.waitFor(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return !widget.findViewById(ResourceUtils.getIdId("app_widget_empty_view")).isShown();
      }
    });
    // The last list request the server recorded must carry the placement's tag.
    assertTrue(StandIn.server().listRequests().get(
        StandIn.server().listRequests().size() - 1).get("tag").equals(StandIn.TAG));
  }

  private static String text(Activity activity, String id) {
    return ((TextView) activity.findViewById(ResourceUtils.getIdId(id))).getText().toString();
  }
}
