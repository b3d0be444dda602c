/*
 * Fetches and validates the init response, then caches it as raw JSON. Every read parses the cache
 * again and fills any missing section with defaults. requestConfig stores a response only when
 * parse accepts it. getConfig underlies the other getters, which narrow it to one tag, its display
 * timing or the proxy. Because each call parses the string anew, callers get fresh objects and may
 * change them without touching the cache.
 */
package com.brarofen.ads.sdk.config;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.Volley;
import com.brarofen.ads.sdk.SpKey;
import com.brarofen.ads.sdk.utils.ConfigPrefs;
import com.brarofen.ads.sdk.utils.DeviceUtils;
import com.brarofen.ads.sdk.utils.ParamsStringRequest;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The init config from the ad server: requested at Ads.init, cached in ConfigPrefs (where
 * SharedData.adConfig follows it too) and read back from there on each call. Until a response is
 * cached, each getter returns defaults its caller can run with: one wall tab without a category
 * filter, no show-time caps, the ad server as the download proxy and the banner's own timing.
 *
 * <p>The response is JSON:
 * <pre>
 * {"adConfig": {"adlistConfig": {TAG: {"categories": {NAME: TITLE, ...},
 *                                      "display": {"delay": MS, "period": MS}}, ...},
 *                "frequencyCaps": {"interstitial": {"cap": N, "expiredTime": MS}}},
 *  "adFormatConfigs": {FORMAT: {"maxShowCount": N, "validMillis": MS}, ...},
 *  "proxy": {"host": HOST, "port": PORT}}
 * </pre>
 */
public class InitResponseHandler {

  private static final String TAG = InitResponseHandler.class.getSimpleName();
  static final String URL = "http://adslist.example/network/v2/init";
  /**
   * The cache key is the enum constant's name, so renaming the constant changes where the config
   * is stored.
   */
  static final String PREFS_KEY = SpKey.ADS_CONFIG.name();

  public static class ShowTimeConfig {
    public int maxShowCount;
    public long validMillis;
  }

  public static class ProxyConfig {
    /**
     * Used when the cached response has no proxy section. Because Gson builds the class through
     * its no-arg constructor, a proxy section that lacks a field also keeps these values.
     */
    public String host = "adslist.example";
    public int port = 80;
  }

  public static class AdDisplayConfig {
    /**
     * Both stay 0 when the tag's display section or the field is missing.
     */
    public long delay;
    public long period;
  }

  /** A tag's wall: category name -> tab title, in the server's order. */
  public static class TagConfig {
    /**
     * A LinkedHashMap, so the parsed entries keep the JSON's key order.
     */
    public LinkedHashMap<String, String> categories;
    public AdDisplayConfig display;
  }

  public static class AdConfig {
    public Map<String, TagConfig> adlistConfig;
  }

  public static class InitResponse {
    public AdConfig adConfig;
    public Map<String, ShowTimeConfig> adFormatConfigs;
    public ProxyConfig proxy;
  }

  /**
   * Asks the ad server for the config and caches the answer; the old cache stays when the request
   * fails.
   */
  public static void requestConfig(final Context context) {
    // The POST parameters are only the device parameters built by DeviceUtils.
    Map<String, String> params = DeviceUtils.addDeviceParams(context, null);
    // A new request queue is made on each call. Volley delivers the response listener on the main
    // thread.
    Volley.newRequestQueue(context).add(new ParamsStringRequest(Request.Method.POST, URL, params,
        new Response.Listener<String>() {
          @Override
          public void onResponse(String response) {
            // Parsing before storing keeps an empty or malformed answer from replacing the cached
            // one.
            if (parse(response) != null) {
              ConfigPrefs.putString(context, PREFS_KEY, response);
            }
          }
        }, null));
  }

  static InitResponse parse(String json) {
    // Covers both a missing cache entry and an empty string.
    if (TextUtils.isEmpty(json)) {
      return null;
    }
    try {
      // Fields absent from the JSON stay null, or keep their initialised value, and getConfig
      // fills the null ones.
      return new Gson().fromJson(json, InitResponse.class);
    } catch (JsonSyntaxException e) {
      Log.w(TAG, "Bad init config: " + json, e);
      return null;
    }
  }

  public static InitResponse getConfig(Context context) {
    // Example: with nothing cached, parse returns null, and the result is a new InitResponse with
    // empty maps and a new ProxyConfig.
    InitResponse response = parse(ConfigPrefs.getString(context, PREFS_KEY));
    if (response == null) {
      response = new InitResponse();
    }
    if (response.adConfig == null) {
      response.adConfig = new AdConfig();
    }
    if (response.adConfig.adlistConfig == null) {
      response.adConfig.adlistConfig = new HashMap<String, TagConfig>();
    }
    if (response.adFormatConfigs == null) {
      response.adFormatConfigs = new HashMap<String, ShowTimeConfig>();
    }
    if (response.proxy == null) {
      response.proxy = new ProxyConfig();
    }
    return response;
  }

  /**
   * @return the tag's config; a tag without categories gets one tab for all categories
   */
  public static TagConfig getResponse(Context context, String tag) {
    // Example: a tag missing from adlistConfig gets a new TagConfig, whose null categories are
    // replaced below.
    TagConfig config = getConfig(context).adConfig.adlistConfig.get(tag);
    if (config == null) {
      config = new TagConfig();
    }
    if (config.categories == null || config.categories.isEmpty()) {
      config.categories = new LinkedHashMap<String, String>();
      // The empty category name means no category filter; the literal is its tab title.
      config.categories.put("", "全部");
    }
    return config;
  }

  public static ProxyConfig getProxyConfig(Context context) {
    return getConfig(context).proxy;
  }

  public static AdDisplayConfig getDisplayConfig(Context context, String tag) {
    AdDisplayConfig display = getResponse(context, tag).display;
    // A tag without a display section gets delay 0 and period 0.
    return display != null ? display : new AdDisplayConfig();
  }
}
