/*
 * An ad event built only through two factories. createLoadEvent records the start of a request
 * with its tag, offset and count. createDownloadEvent records a download action, taking the ad
 * type from the ad's format. Every parameter is stored as a string. log forwards the fields to
 * LogHelper.logAdEvent, converting the ad to its app info when there is one.
 */
package com.brarofen.ads.sdk.events;

import android.content.Context;

import com.brarofen.ads.sdk.Ads;
import com.brarofen.ads.sdk.log.LogHelper;
import com.brarofen.ads.sdk.models.Ad;

import java.util.HashMap;
import java.util.Map;

/**
 * A load or download of the placement-based API, posted on SharedData's bus; EventLogStep hands
 * each one to the log as an ad event.
 */
public class MuceActivityEvent {

  public final LogHelper.AdType adType;
  public final LogHelper.RequestStatus requestStatus;
  public final LogHelper.AdAction adAction;
  public final Ad ad;
  public final Map<String, String> params = new HashMap<String, String>();

  /**
   * Private, so only the factories pair the fields. A load event has a request status but no
   * action or ad; a download event has an action and an ad but no status.
   */
  private MuceActivityEvent(LogHelper.AdType adType, LogHelper.RequestStatus requestStatus,
      LogHelper.AdAction adAction, Ad ad) {
    this.adType = adType;
    this.requestStatus = requestStatus;
    this.adAction = adAction;
    this.ad = ad;
  }

  /**
   * The log's ad type for an ad format; formats without one of their own count as the list.
   */
  public static LogHelper.AdType fromFormat(Ads.AdFormat format) {
    // Example: interstitial maps to interstitial_fullscreen and banner to banner. Every other
    // format maps to list, and so does null, since only == is used.
    if (format == Ads.AdFormat.interstitial) {
      return LogHelper.AdType.interstitial_fullscreen;
    } else if (format == Ads.AdFormat.banner) {
      return LogHelper.AdType.banner;
    }
    return LogHelper.AdType.list;
  }

  public static MuceActivityEvent createLoadEvent(LogHelper.AdType adType, String tag, int offset,
      int count) {
    MuceActivityEvent event =
        new MuceActivityEvent(adType, LogHelper.RequestStatus.start, null, null);
    // String.valueOf turns a null tag into the text null instead of failing.
    event.params.put("tag", String.valueOf(tag));
    event.params.put("offset", String.valueOf(offset));
    event.params.put("count", String.valueOf(count));
    return event;
  }

  public static MuceActivityEvent createDownloadEvent(Ad ad, int automatic, int index, int pos,
      boolean manual) {
    // ad must not be null, because its adFormat is read here.
    MuceActivityEvent event = new MuceActivityEvent(fromFormat(ad.adFormat), null,
        LogHelper.AdAction.download, ad);
    event.params.put("automatic", String.valueOf(automatic));
    event.params.put("index", String.valueOf(index));
    event.params.put("pos", String.valueOf(pos));
    event.params.put("manual", String.valueOf(manual));
    return event;
  }

  public void log(Context context) {
    // Load events carry no ad, so for them the app info passed on is null.
    LogHelper.logAdEvent(context, ad == null ? null : ad.toAppInfo(), adType, requestStatus,
        adAction, params);
  }
}
