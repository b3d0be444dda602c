/*
 * Shows a full-screen interstitial after every listed ad has already been recorded as shown three
 * times. The widget must still find an ad, so the cycle starts over. After recreate, the new
 * activity instance must show its own widget and load an ad too. ShowTimeManager must be
 * initialized, and its records saved, before showAppWidget is called.
 */
package com.brarofen.ads.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.brarofen.ads.sdk.loader.AppInfo;
import com.brarofen.ads.sdk.loader.Fetcher;
import com.brarofen.ads.sdk.loader.ShowTimeManager;
import com.brarofen.ads.sdk.utils.ResourceUtils;
import com.brarofen.ads.sdk.widget.AppWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The first interstitial of a process, in a JVM of its own: it starts at the first ad. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialCycleTest {

  @Test
  public void onceEveryAdWasShownTheCycleStartsAgainAndARecreatedScreenShowsTheAd()
      throws Exception {
    Context context = StandIn.initSdk();
    ShowTimeManager.init(context);
    for (AppInfo app : StandIn.loadApps(context, Fetcher.AdFormat.list)) {
      // Each ad from the list format is recorded three times. saveRecords then stores the counts
      // so the widget sees them when it starts.
      for (int i = 0; i < 3; i++) {
        ShowTimeManager.recordShow(app);
      }
    }
    ShowTimeManager.saveRecords(context);

    Ads.showAppWidget(context, null, StandIn.TAG, Ads.ShowMode.FULL_SCREEN);
    ActivityController<AppWidgetContainerActivity> screen = Robolectric.buildActivity(
        AppWidgetContainerActivity.class,
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
    InterstitialTest.awaitAd((AppWidget) screen.get().findViewById(
        ResourceUtils.getIdId("wdj_ad_widget_interstitial")));

    // recreate replaces the activity instance, so the widget is looked up again in the new
    // instance instead of reusing the old view.
    screen.recreate();
    AppWidget widget = (AppWidget) screen.get().findViewById(
        ResourceUtils.getIdId("wdj_ad_widget_interstitial"));
    assertTrue(widget.isShown());
    InterstitialTest.awaitAd(widget);
  }
}
