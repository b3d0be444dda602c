/*
 * On the context-only start, reads the cached ADS_CONFIG once and registers a listener that
 * rereads it on each write of that key, so SharedData.adConfig tracks the cache; the app-key start
 * does nothing. read parses with SharedData.gson into AdInitResponse and keeps only its adConfig.
 */
package com.brarofen.ads.sdk.initsteps;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.brarofen.ads.sdk.Ads;
import com.brarofen.ads.sdk.SharedData;
import com.brarofen.ads.sdk.SpKey;
import com.brarofen.ads.sdk.models.AdInitResponse;

/**
 * Keeps SharedData.adConfig current with the cached init config: Ads.init requests it, and
 * InitResponseHandler caches each answer in the preferences SharedData reads.
 */
public class AdConfigStep extends Ads.InitStep {

  /** Held here: the preferences keep their listeners only weakly. */
  private final SharedPreferences.OnSharedPreferenceChangeListener listener =
      new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
          // Other keys in the same preferences are ignored.
          if (SpKey.ADS_CONFIG.name().equals(key)) {
            read(prefs);
          }
        }
      };

  @Override
  protected void onStart(Context context) throws Exception {
    SharedData.prefs.registerOnSharedPreferenceChangeListener(listener);
    // Reading after registering means a write that lands in between is still seen.
    read(SharedData.prefs);
  }

  @Override
  protected void onStart(Context context, String appKey, String channel) throws Exception {
    // the config follows the cache from the context-only start on
  }

  private static void read(SharedPreferences prefs) {
    String json = prefs.getString(SpKey.ADS_CONFIG.name(), null);
    // With nothing cached, SharedData.adConfig keeps its previous value, so removing the key does
    // not clear it.
    if (!TextUtils.isEmpty(json)) {
      SharedData.adConfig = SharedData.gson.fromJson(json, AdInitResponse.class).adConfig;
    }
  }
}
