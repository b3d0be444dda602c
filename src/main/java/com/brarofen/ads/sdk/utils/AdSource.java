/*
 * Pages through a server-side ad list for one format, tag and category. Fetched ads go into a
 * process-wide list that every AdSource with the same key shares. load posts a load event, then on
 * one background thread shared by all instances fetches only the ads missing past the end of that
 * list. It then slices the requested window and posts either the ads or an end notice to the main
 * thread through a Listener.
 */
package com.brarofen.ads.sdk.utils;

import android.net.Uri;
import android.util.Log;

import com.squareup.okhttp.Response;
import com.brarofen.ads.sdk.Ads;
import com.brarofen.ads.sdk.SharedData;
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
   * A single worker thread, so fetches from all instances run one after another rather than
   * appending to a list at the same time.
   */
  private static final Executor executor = Executors.newSingleThreadExecutor();
  /**
   * Static and never pruned here, so cached lists last for the life of the process.
   */
  private static final Map<String, List<Ad>> adCache = new HashMap<String, List<Ad>>();

  public final Ads.AdFormat format;
  public final String tag;
  public final String category;

  private final List<Ad> ads;
  private final AdSource.Listener listener;

  public AdSource(final Ads.AdFormat format, final String tag, final String category) {
    this(format, tag, category, null);
  }

  public AdSource(final Ads.AdFormat format, final String tag, final String category,
      final AdSource.Listener listener) {
    this.format = format;
    this.tag = tag;
    this.category = category;
    this.listener = listener;
    synchronized (adCache) {
      // One list per format, tag and category; the separator keeps "ab"+"c" apart from "a"+"bc".
      String key = format + "/" + tag + "/" + category;
      if (adCache.containsKey(key)) {
        this.ads = adCache.get(key);
      } else {
        this.ads = new ArrayList<Ad>();
        adCache.put(key, this.ads);
      }
    }
  }

  /**
   * Fetches only when the list holds fewer than offset + count ads, asking for the gap from the
   * current end: with 10 cached, offset 5 and count 20, it requests start 10, count 15. Returns
   * false on an HTTP error or an empty reply, and true otherwise, including when nothing was
   * needed.
   */
  private boolean fetchAds(int offset, int count) throws SQLException, IOException {
    if (ads.size() < offset + count) {
      Response response =
          new AdRequests.AdRequestBuilder(SharedData.appContext).setStart(ads.size())
              .setCount(offset + count - ads.size()).setFormat(format).setTag(tag)
              .setCategory(category).build().execute();
      if (!response.isSuccessful()) {
        response.body().close();
        return false;
      }
      AdListResponse res = SharedData.gson.fromJson(response.body().string(), AdListResponse.class);
      if (res.ads == null || res.ads.size() == 0) {
        return false;
      }

      // posInList is each ad's index in the shared list, counting on from the size before the
      // append.
      int size = ads.size();
      ads.addAll(res.ads);
      for (Ad ad : res.ads) {
        ad.tag = tag;
        ad.category = category;
        ad.adFormat = format;
        ad.posInList = size++;

        // Decodes download URLs that arrive percent-encoded.
        if (ad.downloadUrl != null && ad.downloadUrl.startsWith("http%3A%2F%2F")) {
          ad.downloadUrl = Uri.decode(ad.downloadUrl);
        }

        // Warms the image cache so icons and interstitial banners show quickly when bound later.
        SharedData.picasso.load(ad.iconPath).fetch();
        if (ad.adFormat == Ads.AdFormat.interstitial && ad.banner != null && ad.banner.length > 0) {
          SharedData.picasso.load(ad.banner[0]).fetch();
        }
        if (format == Ads.AdFormat.interstitial && ad.banner != null && ad.banner.length > 0) {
          SharedData.picasso.load(ad.banner[0]).fetch();
        }
      }
    }
    return true;
  }

  public void load(int offset, int count) {
    load(offset, count, listener);
  }

  /**
   * A null callback still runs the fetch but drops the result.
   */
  public void load(final int offset, final int count, final AdSource.Listener callback) {
    SharedData.bus.post(
        MuceActivityEvent.createLoadEvent(MuceActivityEvent.fromFormat(format), tag, offset, count));
    executor.execute(new Runnable() {
      @Override
      public void run() {
        try {
          // Fails only when the fetch fails and nothing is cached at or after offset: with 12
          // cached, offset 10 and count 5, a failed fetch still returns ads 10 and 11.
          if (!fetchAds(offset, count) && ads.size() <= offset) {
            notifyEof(callback, "load data failed", null);
            return;
          }

          List<Ad> res = new ArrayList<Ad>(Math.min(ads.size() - offset, count));
          for (int i = offset, n = Math.min(offset + count, ads.size()); i < n; i++) {
            res.add(ads.get(i));
          }
          notifyAds(callback, res, offset, res.size());
        } catch (Throwable e) {
          Log.e("AdSource", "getNext", e);
          notifyEof(callback, "unknown error", e);
        }
      }
    });
  }

  private void notifyAds(final AdSource.Listener callback, final List<Ad> adList,
      final int offset, final int count) {
    if (callback != null) {
      SharedData.mainHandler.post(new Runnable() {
        @Override
        public void run() {
          callback.onGotAds(adList, offset, count);
        }
      });
    }
  }

  private void notifyEof(final AdSource.Listener callback, final String msg, final Throwable e) {
    if (callback != null) {
      SharedData.mainHandler.post(new Runnable() {
        @Override
        public void run() {
          callback.onGotEof(msg, e);
        }
      });
    }
  }

  /**
   * Called on the main thread; count may be smaller than requested.
   */
  public interface Listener {
    void onGotAds(List<Ad> ads, int offset, int count);

    void onGotEof(String msg, Throwable error);
  }
}
