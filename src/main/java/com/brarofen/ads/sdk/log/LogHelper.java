/*
 * Sends ad analytics events: init builds the dispatcher from a header provider that supplies
 * session and device fields, and logAdEvent turns one ad event into a flat string map and hands it
 * to that dispatcher. Enum ordinals are what travel in the map, so reordering or inserting
 * constants changes the logged codes. Events logged before init are only printed to the debug log
 * and otherwise dropped.
 */
package com.brarofen.ads.sdk.log;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.brarofen.ads.sdk.loader.AppInfo;
import com.brarofen.ads.sdk.udid.UDIDUtil;
import com.brarofen.ads.sdk.utils.ConfigPrefs;
import com.brarofen.ads.sdk.utils.DeviceUtils;
import com.brarofen.ads.sdk.utils.NetworkUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class LogHelper {

  private static final String TAG = LogHelper.class.getSimpleName();

  public static enum AdType {
    list, interstitial_fullscreen, interstitial_widget, banner
  }

  public static enum RequestStatus {
    start, failToShow, succeedInShow
  }

  public static enum AdAction {
    download, cancel, viewDetail, downloadInDetail, cancelInDetail, close, downloadFinished, otherClicks, installed, showConfirmDialog, downloadInConfirm, touchEvent
  }

  private static LogDispatcher sender;

  /**
   * Must run before logAdEvent; until then sender is null and events are not sent.
   */
  public static void init(Context context) {
    sender = LogSenderFactory.create(context, headerProvider);
  }

  public static LogDispatcher getSender() {
    return sender;
  }

  /**
   * Stores a new timestamp-based id, which getSessionId returns until this is called again.
   */
  public static String createSessionId(Context context) {
    String sessionId = "ads_" + System.currentTimeMillis();
    ConfigPrefs.putString(context, "session_id", sessionId);
    return sessionId;
  }

  /**
   * Creates and stores an id on first use, so the same id persists in ConfigPrefs until
   * createSessionId replaces it.
   */
  private static String getSessionId(Context context) {
    String sessionId = ConfigPrefs.getString(context, "session_id");
    if (TextUtils.isEmpty(sessionId)) {
      sessionId = createSessionId(context);
    }
    return sessionId;
  }

  /**
   * Wi-Fi and mobile map to their own values, while -1 and every other connectivity type are
   * reported as NONE.
   */
  private static MuceNetworkType getNetworkType() {
    switch (NetworkUtils.getNetworkType()) {
      case ConnectivityManager.TYPE_WIFI:
        return MuceNetworkType.WIFI;
      case ConnectivityManager.TYPE_MOBILE:
        return MuceNetworkType.MOBILE;
      case -1:
        return MuceNetworkType.NONE;
      default:
        return MuceNetworkType.NONE;
    }
  }

  /**
   * Header fields fall into three groups: no static fields, session fields (network type and
   * session id), and device fields (identifiers and host-app details).
   */
  private static final LogHeaderProvider headerProvider = new LogHeaderProvider() {

    @Override public String getName() {
      return "adnetwork";
    }

    @Override public Map<String, String> getStaticParams(Context context) {
      return Collections.<String, String>emptyMap();
    }

    @Override public Map<String, String> getSessionParams(Context context) {
      Map<String, String> params = new HashMap<String, String>();
      params.put("created_net_type", String.valueOf(LogHelper.getNetworkType().getIntValue()));
      params.put("session_id", LogHelper.getSessionId(context));
      return params;
    }

    @Override public Map<String, String> getDeviceParams(Context context) {
      Map<String, String> params = new HashMap<String, String>();
      params.put("udid", UDIDUtil.getUdid(context));
      params.put("mac", DeviceUtils.getMacAddress(context));
      params.put("imei", DeviceUtils.getImei(context));
      params.put("created_vc", String.valueOf(DeviceUtils.getVersionCode(context)));
      params.put("created_model", Build.MODEL);
      params.put("created_sdk_int", String.valueOf(Build.VERSION.SDK_INT));
      params.put("media_pid", ConfigPrefs.getString(context, "appId"));
      params.put("media_pn", context.getPackageName());
      params.put("adsdk_version", "1.4.0");
      Log.d(TAG, "Log Header: " + params.toString());
      return params;
    }

    // Real-time sending with zero delay, alongside the scheduled policy below, which runs every
    // 3,600,000 ms, one hour.
    @Override public LogSender.SenderPolicyModel getRealTimePolicy() {
      return new LogSender.SenderPolicyModel(LogSender.TimePolicy.REAL_TIME, 0L);
    }

    @Override public LogSender.SenderPolicyModel getSchedulePolicy() {
      return new LogSender.SenderPolicyModel(LogSender.TimePolicy.SCHEDULE, 1 * 60 * 60 * 1000L);
    }
  };

  /**
   * Always adds ad_position_id from the stored current tag, defaulting to "default"; the other
   * fields are added only when their argument is non-null. Extra params go in last, so they
   * overwrite any built-in key of the same name. For example, a list ad with succeedInShow gives
   * ad_type 0 and ad_request 2.
   */
  public static void logAdEvent(Context context, AppInfo appInfo,
      AdType adType, RequestStatus requestStatus, AdAction adAction, Map<String, String> extraParams) {

    Map<String, String> params = new HashMap<String, String>();
    // put current tag as ad position id
    params.put("ad_position_id", ConfigPrefs.getStringWithDefault(context, "current_tag", "default"));

    if (appInfo != null) {
      // put app info to params
      params.put("ad_pn", appInfo.packageName);
      params.put("ad_rank", appInfo.rank + "");
    }

    if (adType != null) {
      params.put("ad_type", adType.ordinal() + "");
    }

    if (requestStatus != null) {
      params.put("ad_request", requestStatus.ordinal() + "");
    }

    if (adAction != null) {
      params.put("ad_action", adAction.ordinal() + "");
    }

    if (extraParams != null && !extraParams.isEmpty()) {
      params.putAll(extraParams);
    }

    Log.d(TAG, "Ready to send log: " + params.toString());
    if (sender != null) {
      sender.send("adnetwork.adNetworkActivity", params);
    }
  }
}
