/*
 * Checks the banner returned by Ads.showBannerAd in a plain host activity. The banner is added to
 * the container hidden, shows itself once its ads arrive, then turns pages on a timer. The test
 * moves the clock with idle and idleFor on Robolectric's main looper, so page turns happen only
 * when the test steps it. awaitRecord polls the download and impression records of
 * StandIn.server(), because these arrive from background work.
 */
package com.brarofen.ads.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.brarofen.ads.example.Screens;
import com.brarofen.ads.sdk.utils.ResourceUtils;
import com.brarofen.ads.sdk.widget.AdBanner;
import com.brarofen.ads.sdk.widget.ScrollBannerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.AdServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {

  @Test
  public void theBannerShowsOnceItsAdsArriveScrollsOnItsTimerAndInstalls() throws Exception {
    StandIn.initSdk();
    StandIn.mountStorage();
    final AdServerStandIn server = StandIn.server();
    server.clearRecords();
    Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    FrameLayout container = new FrameLayout(host);
    host.setContentView(container);

    AdBanner banner = Ads.showBannerAd(host, container, StandIn.TAG);
    final ScrollBannerView view = (ScrollBannerView) banner.getView();
    assertEquals(view, container.getChildAt(0));
    // The banner is already the container's first child but stays GONE until its ads load, so this
    // check has to come before the wait.
    assertEquals(View.GONE, view.getVisibility());
    Screens.waitFor(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return view.isShown();
      }
    });
    Map<String, String> request = server.listRequests().get(0);
    assertEquals("/network/v2/banner/list", request.get("path"));
    assertEquals("banner", request.get("adformat"));
    // The first recorded request is the banner list call, and it carries adformat=banner and
    // secure=true among its parameters.
    assertEquals("true", request.get("secure"));
    assertTrue(Screens.visibleTexts(container).contains("Puzzle Garden"));

    // install from the page shown: the download starts and the banner moves on to the next ad
    int first = view.getCurrentItem();
    Button install = null;
    for (int i = 0; i < view.getChildCount(); i++) {
      // The page on screen is the child whose left edge equals the current horizontal scroll. Its
      // action button therefore belongs to the ad the user sees.
      if (view.getChildAt(i).getLeft() == view.getScrollX()) {
        install = (Button) view.getChildAt(i).findViewById(
            ResourceUtils.getIdId("banner_ad_action_button"));
      }
    }
    install.performClick();
    assertEquals("下载中", install.getText().toString());
    awaitRecord(server, "/apk/com.example.puzzlegarden.apk");
    shadowOf(Looper.getMainLooper()).idle();
    // The move to the next page is posted to the main looper, so it only shows after idle. The
    // next ad, bid 1002, then logs its impression.
    assertEquals(first + 1, view.getCurrentItem());
    awaitRecord(server, "/impression?bidId=1002&adformat=banner");

    // then every 4 s, the init config's period
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100));
    // Idling for 4100 ms gives 100 ms of margin over the 4 s period, so exactly one more page turn
    // (bid 1003) is expected.
    assertEquals(first + 2, view.getCurrentItem());
    awaitRecord(server, "/impression?bidId=1003&adformat=banner");

    // a touch that no page takes pauses the timer until it is lifted, 3 s the first time
    for (int i = 0; i < view.getChildCount(); i++) {
      view.getChildAt(i).setClickable(false);
    }
    long now = SystemClock.uptimeMillis();
    container.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    container.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    // After the lift, 3100 ms just covers the 3 s pause, so one turn happens, to first + 3.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
    assertEquals(first + 3, view.getCurrentItem());

    // off screen it stops
    container.removeView(view);
    // Once the view is removed from the container, 8100 ms, enough for two 4 s periods, turns no
    // page.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8100));
    assertEquals(first + 3, view.getCurrentItem());
  }

  /**
   * Waits until the record appears in either downloads or impressions, so one helper serves both
   * kinds of record.
   */
  private static void awaitRecord(final AdServerStandIn server, final String record)
      throws Exception {
    Screens.waitFor(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return server.downloads().contains(record) || server.impressions().contains(record);
      }
    });
  }
}
