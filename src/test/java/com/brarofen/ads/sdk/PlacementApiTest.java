/*
 * Exercises the placement API: Ads.preLoad, AdSource.load, AdUtils.startDownload and
 * Ads.createBannerView. Each is checked against the list requests and downloads recorded by
 * StandIn.server(). The load helper collects the ads handed to onGotAds and waits until some have
 * arrived. The first test shows that a load after preLoad is served without a second list request.
 */
package com.brarofen.ads.sdk;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.brarofen.ads.example.Screens;
import com.brarofen.ads.sdk.models.Ad;
import com.brarofen.ads.sdk.utils.AdSource;
import com.brarofen.ads.sdk.utils.AdUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.AdServerStandIn;

/** The placement-based API, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlacementApiTest {

  @Test
  public void preLoadLoadsThroughAdSourceAndLaterLoadsComeFromItsCache() throws Exception {
    StandIn.initSdk();
    final AdServerStandIn server = StandIn.server();
    server.clearRecords();

    // the app wall's placement loads its first category
    Ads.preLoad(StandIn.TAG, Ads.AdFormat.appwall);
    // preLoad returns before the request is sent, so the test polls until the server has recorded
    // one.
    Screens.waitFor(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return !server.listRequests().isEmpty();
      }
    });
    // The first request goes to the ads path and carries the app id, the placement tag, the first
    // category (game) and a count of 10.
    Map<String, String> request = server.listRequests().get(0);
    assertEquals("/network/v2/ads", request.get("path"));
    assertEquals(StandIn.APP_ID, request.get("pid"));
    assertEquals(StandIn.TAG, request.get("tag"));
    assertEquals("game", request.get("appCategory"));
    assertEquals("10", request.get("count"));

    // Loading 2 ads from offset 1 of the game category returns Rocket Race at posInList 1.
    List<Ad> ads = load(new AdSource(Ads.AdFormat.appwall, StandIn.TAG, "game"), 1, 2);
    assertEquals(2, ads.size());
    assertEquals("Rocket Race", ads.get(0).title);
    assertEquals(1, ads.get(0).posInList);
    assertEquals(Ads.AdFormat.appwall, ads.get(0).adFormat);
    // The server still holds only the one list request from preLoad, so this load was served from
    // the cache.
    assertEquals(1, server.listRequests().size());
  }

  @Test
  public void startDownloadHandsTheAdToTheDownloadManager() throws Exception {
    StandIn.initSdk();
    StandIn.mountStorage();
    final AdServerStandIn server = StandIn.server();
    Ad ad = load(new AdSource(Ads.AdFormat.list, StandIn.TAG, "tool"), 0, 1).get(0);

    AdUtils.startDownload(ad, 0, 0, true);
    // The start toast is shown before the call returns; the apk fetch follows in the background.
    assertEquals("开始下载", ShadowToast.getTextOfLatestToast());
    Screens.waitFor(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return server.downloads().contains("/apk/com.example.notekeeper.apk");
      }
    });
  }

  @Test
  public void createBannerViewShowsThePlacementsAds() throws Exception {
    StandIn.initSdk();
    Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    final FrameLayout container = new FrameLayout(host);
    host.setContentView(container);
    final View banner = Ads.createBannerView(host, StandIn.TAG);
    container.addView(banner);
    Screens.waitFor(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return banner.isShown() && Screens.visibleTexts(container).contains("Puzzle Garden");
      }
    });
  }

  /**
   * Starts the load and returns once at least one ad has arrived. onGotEof throws an
   * AssertionError that carries the message and cause it was given.
   */
  private static List<Ad> load(AdSource source, int offset, int count) throws Exception {
    final List<Ad> loaded = new ArrayList<Ad>();
    source.load(offset, count, new AdSource.Listener() {
      @Override
      public void onGotAds(List<Ad> ads, int offset, int count) {
        loaded.addAll(ads);
      }

      @Override
      public void onGotEof(String msg, Throwable error) {
        throw new AssertionError(msg, error);
      }
    });
    Screens.waitFor(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return !loaded.isEmpty();
      }
    });
    return loaded;
  }
}
