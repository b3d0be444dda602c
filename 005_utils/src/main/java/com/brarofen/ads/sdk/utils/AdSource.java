/*
 * Pages lists of ads from the ad server and hands slices of them to a listener. Every AdSource
 * built with the same format, tag and category shares one growing list through the static cache,
 * so pages fetched by one instance are reused by the others. loadNextWithListener posts a request
 * event to the event bus. It then runs fetchFromServer on one background thread shared by all
 * instances, which tops the shared list up to start+count. Finally the requested slice, or an
 * error message, is posted through ServiceRegistry.mainHandler.
 */
package com.brarofen.ads.sdk.utils;

import android.net.Uri;
import android.util.Log;

import com.squareup.okhttp.Response;
import com.brarofen.ads.sdk.Ads;
import com.brarofen.ads.sdk.ServiceRegistry;
import com.brarofen.ads.sdk.events.MuceActivityEvent;
import com.brarofen.ads.sdk.models.Ad;
import com.brarofen.ads.sdk.models.AdListResponse;
import com.brarofen.ads.sdk.requests.AdRequests;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class AdSource {

  /**
   * onGotAds gets the requested start and count unchanged, even when the list holds fewer ads than
   * count; onGotEof may get a null Throwable.
   */
  public static interface AdSourceListener {

    void onGotAds(List<Ad> adList, int start, int count);

    void onGotEof(String errMsg, Throwable ex);
  }

  /**
   * A single thread runs every fetch of every instance one after another, so the shared lists are
   * only grown from this thread.
   */
  private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();
  /**
   * The cache is only read or written under its own lock, and nothing in this class removes
   * entries.
   */
  private static final Map<String, List<Ad>> CACHE = new HashMap<String, List<Ad>>();

  public final String tag;
  public final String category;
  public final Ads.AdFormat adFormat;

  private final List<Ad> ads;
  private final AdSourceListener listener;

  public AdSource(Ads.AdFormat adFormat, String tag, String category) {
    this(adFormat, tag, category, null);
  }

  public AdSource(Ads.AdFormat adFormat, String tag, String category,
      AdSourceListener listener) {
    this.adFormat = adFormat;
    this.tag = tag;
    this.category = category;
    this.listener = listener;
    // The lookup and the insert happen under one lock, so two constructors with the same key
    // cannot create two separate lists.
    synchronized (CACHE) {
      // One list per format, tag and category; the separator keeps "ab"+"c" apart from "a"+"bc".
      String key = adFormat + "/" + tag + "/" + category;
      if (CACHE.containsKey(key)) {
        this.ads = CACHE.get(key);
      } else {
        ads = new ArrayList<Ad>();
        CACHE.put(key, ads);
      }
    }
  }

  /**
   * Only the missing tail is requested: with 10 ads cached, start=5 and count=10 ask the server
   * for start 10 and count 5. The method returns true with no request when the list already covers
   * the range. It returns false on an HTTP failure or an empty page, and true on a page shorter
   * than asked.
   */
  private boolean fetchFromServer(int start, int count) throws SQLException, IOException {
    if (ads.size() >= start + count) {
      return true;
    }
    final Response response =
        new AdRequests.AdRequestBuilder(ServiceRegistry.context).setStart(ads.size())
            .setCount(start + count - ads.size())
            .setAdFormat(adFormat).setTag(tag).setCategory(category).build().execute();
    if (!response.isSuccessful()) {
      response.body().close();
      return false;
    }
    AdListResponse adListResponse =
        ServiceRegistry.gson.fromJson(response.body().string(), AdListResponse.class);
    if (adListResponse.ads == null || adListResponse.ads.size() == 0) {
      return false;
    }
    // Positions carry on from the old size, so each ad's posInList is its index in the shared
    // list.
    int posInList = ads.size();
    ads.addAll(adListResponse.ads);
    for (Ad ad : adListResponse.ads) {
      ad.tag = tag;
      ad.category = category;
      ad.adFormat = adFormat;
      ad.posInList = posInList++;
      if (ad.downloadUrl != null && ad.downloadUrl.startsWith("http%3A%2F%2F")) {
        ad.downloadUrl = Uri.decode(ad.downloadUrl);
      }
      // Picasso's fetch() loads the image into its cache without a target, so the view can show it
      // later without waiting.
      ServiceRegistry.picasso.load(ad.iconPath).fetch();
      if (ad.adFormat == Ads.AdFormat.interstitial) {
        if (ad.banner != null && ad.banner.length > 0) {
          ServiceRegistry.picasso.load(ad.banner[0]).fetch();
        }
      }
      if (adFormat == Ads.AdFormat.interstitial) {
        if (ad.banner != null && ad.banner.length > 0) {
          ServiceRegistry.picasso.load(ad.banner[0]).fetch();
        }
      }
    }
    return true;
  }

  /**
   * This uses the constructor's listener; if that was null, the results are dropped.
   */
  public void loadNext(int start, int count) {
    loadNextWithListener(start, count, listener);
  }

  public void loadNextWithListener(final int start, final int count,
      final AdSourceListener listener) {
    // notify muce
    ServiceRegistry.eventBus.post(MuceActivityEvent
        .createRequestEvent(MuceActivityEvent.fromAdFormat(adFormat), tag, start, count));
    EXECUTOR.execute(new Runnable() {
      @Override
      public void run() {
        try {
          if (!fetchFromServer(start, count)) {
            deliverError(listener, "load data failed", null);
          } else {
            // The slice is clamped to the list: with 12 ads, start=10 and count=5 yield 2 ads.
            List<Ad> adSubList = new ArrayList<Ad>(count);
            for (int i = start, end = Math.min(start + count, ads.size()); i < end; i++) {
              adSubList.add(ads.get(i));
            }
            deliverAds(listener, adSubList, start, count);
          }
        } catch (Throwable e) {
          Log.e("AdSource", "getNext", e);
          deliverError(listener, "unknown error", e);
        }
      }
    });
  }

  /**
   * Delivery is posted to mainHandler, so listener code runs on that handler's thread and not on
   * the executor; with a null listener nothing is posted.
   */
  private void deliverAds(final AdSourceListener listener, final List<Ad> ads,
      final int start, final int count) {
    if (listener != null) {
      ServiceRegistry.mainHandler.post(new Runnable() {
        @Override
        public void run() {
          listener.onGotAds(ads, start, count);
        }
      });
    }
  }

  private void deliverError(final AdSourceListener listener, final String errMsg,
      final Throwable ex) {
    if (listener != null) {
      ServiceRegistry.mainHandler.post(new Runnable() {
        @Override
        public void run() {
          listener.onGotEof(errMsg, ex);
        }
      });
    }
  }

}
