/*
 * Checks the two phases of SDK startup. Ads.commonInit runs only the context part of each
 * InitStep, stores the app context and starts the installed-app tracker. StandIn.initSdk later
 * runs the remaining part of every step, filling the app key, the download manager and the ad
 * config. The test ends by posting a load event on Ads.bus and waiting for it to reach the log.
 */
package com.brarofen.ads.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.brarofen.ads.example.Screens;
import com.brarofen.ads.sdk.events.MuceActivityEvent;
import com.brarofen.ads.sdk.initsteps.InstalledAppTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import standin.AdServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class InitStepsTest {

  @Test
  public void commonInitStartsEachStepsContextPartAndInitTheRestOnce() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    Ads.commonInit(context);
    for (Ads.InitStep step : Ads.initSteps) {
      assertTrue(step.contextStarted);
      assertFalse(step.started);
    }
    assertEquals(context, SharedData.appContext);
    // The download manager is still null, so it is set up by the full init and not by commonInit.
    assertNull(SharedData.downloadManager);
    // The tracker already lists the app's own package before any broadcast arrives.
    assertTrue(InstalledAppTracker.installedPackages.contains(context.getPackageName()));
    // the tracker follows the package broadcasts
    context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED,
        Uri.parse("package:com.example.fresh")));
    // The broadcast reaches the tracker asynchronously, so the test polls for the new package.
    Screens.waitFor(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return InstalledAppTracker.installedPackages.contains("com.example.fresh");
      }
    });

    StandIn.initSdk();
    for (Ads.InitStep step : Ads.initSteps) {
      assertTrue(step.started);
    }
    assertEquals(StandIn.APP_ID, SharedData.appKey);
    assertNotNull(SharedData.downloadManager);
    // The interstitial cap of 3 and the game category for StandIn.TAG come from the config that
    // initSdk loaded.
    assertEquals(3, SharedData.adConfig.frequencyCaps.interstitial.cap);
    assertTrue(SharedData.adConfig.adlistConfig.get(StandIn.TAG).categories.containsKey("game"));

    // bus events reach the log
    final AdServerStandIn server = StandIn.server();
    server.clearRecords();
    Ads.bus.post(MuceActivityEvent.createLoadEvent(
        MuceActivityEvent.fromFormat(Ads.AdFormat.banner), "placement-x", 0, 5));
    // The banner load event is logged under tag placement-x with ad_type "3" in its params.
    assertEquals("3", StandIn.awaitLogEvent("tag", "placement-x").getAsJsonObject("params")
        .get("ad_type").getAsString());
  }
}
