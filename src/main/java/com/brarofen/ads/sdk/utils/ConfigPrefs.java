/*
 * Stores SDK settings as strings in one private preferences file, with a JSON layer for the
 * per-app show-time map. Every write goes through putString, which hands the editor to
 * PrefsCommitter so the caller does not wait for the disk. Reads go straight to the preferences.
 * With a null context or an empty key, writes do nothing and reads return null.
 */
package com.brarofen.ads.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.brarofen.ads.sdk.loader.ShowTimeManager;

import java.lang.reflect.Type;
import java.util.Map;

public class ConfigPrefs {

  /**
   * Returns null for a null context; the public callers check the context first, so they never
   * dereference this null.
   */
  private static SharedPreferences getPrefs(Context context) {
    if (context == null) {
      return null;
    }
    return context.getSharedPreferences("wdj_ads_config", Context.MODE_PRIVATE);
  }

  public static void putString(Context context, String key, String value) {
    if (context != null && !TextUtils.isEmpty(key)) {
      SharedPreferences.Editor editor = getPrefs(context).edit();
      editor.putString(key, value);
      PrefsCommitter.applyEditor(editor);
    }
  }

  public static String getString(Context context, String key) {
    return getStringWithDefault(context, key, "");
  }

  /**
   * defaultValue covers only a missing key; a null context or an empty key returns null instead.
   */
  public static String getStringWithDefault(Context context, String key, String defaultValue) {
    if (context != null && !TextUtils.isEmpty(key)) {
      return getPrefs(context).getString(key, defaultValue);
    }
    return null;
  }

  /**
   * Returns null when the stored text is not valid JSON, after logging a warning.
   */
  public static Map<String, ShowTimeManager.ShowTimeRecord> getAppShowTimes(Context context) {
    String showTimeStr = getString(context, "apps_show_times");
    try {
      Type type = new TypeToken<Map<String, ShowTimeManager.ShowTimeRecord>>() {}.getType();
      return new Gson().fromJson(showTimeStr, type);
    } catch (JsonSyntaxException e) {
      Log.w("AppShowTimes parse", e);
    }

    return null;
  }

  public static void putAppShowTimes(Context context,
      Map<String, ShowTimeManager.ShowTimeRecord> showTimeMap) {
    String showTimeStr = new Gson().toJson(showTimeMap);
    putString(context, "apps_show_times", showTimeStr);
  }
}
