/*
 * Tracks which of the first listed apps are new compared with the previous list of the same type.
 * refreshLastApps compares the list against package names saved in ConfigPrefs and records the
 * positions of new apps in an in-memory map. The other methods query, consume or clear those
 * positions. An empty type is treated as "default" everywhere, and recorded positions do not
 * survive a restart.
 */
package com.brarofen.ads.sdk.utils;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brarofen.ads.sdk.loader.AppInfo;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RecentAppTracker {

  private static Map<String, List<Integer>> shownIndexes = new HashMap<String, List<Integer>>();

  /**
   * Saves the package names of at most the first five entries; null entries are skipped but still
   * count toward the five.
   */
  private static void saveLastApps(Context context, String type, List<AppInfo> currentAppInfos) {
    int i = 0;
    List<String> packageNames = new ArrayList<String>();
    for (AppInfo appInfo : currentAppInfos) {
      if (i == 5) {
        break;
      }
      if (appInfo != null) {
        packageNames.add(appInfo.packageName);
      }
      i++;
    }
    String lastApps = new Gson().toJson(packageNames);
    ConfigPrefs.putString(context, "last_apps" + type, lastApps);
  }

  public static void refreshLastApps(Context context, String type,
      List<AppInfo> currentAppInfos) {
    if (TextUtils.isEmpty(type)) {
      type = "default";
    }
    Type listType = new TypeToken<List<String>>() {
    }.getType();
    List<String> lastApps = new Gson().fromJson(
        ConfigPrefs.getString(context, "last_apps" + type), listType);

    if (lastApps == null || lastApps.isEmpty()) {
      saveLastApps(context, type, currentAppInfos);
      return;
    }

    // Only the first lastSize positions are checked. For example, saved [a,b,c] against current
    // [a,d,c,e] checks indexes 0 to 2, finds d new, records [1] and then saves [a,d,c,e].
    int lastSize = lastApps.size();
    int i = 0;
    List<Integer> shownAppIndexes = new ArrayList<Integer>();
    for (AppInfo appInfo : currentAppInfos) {
      if (i == lastSize) {
        break;
      }
      if (appInfo != null && !lastApps.contains(appInfo.packageName)) {
        shownAppIndexes.add(i);
      }
      i++;
    }

    // When nothing is new, both the saved names and the earlier recorded positions stay as they
    // were.
    if (!shownAppIndexes.isEmpty()) {
      shownIndexes.put(type, shownAppIndexes);
      saveLastApps(context, type, currentAppInfos);
    }
  }

  public static int getShownCount(String type) {
    if (TextUtils.isEmpty(type)) {
      type = "default";
    }
    List<Integer> numbers = shownIndexes.get(type);
    return numbers != null ? numbers.size() : 0;
  }

  public static boolean consumeIndex(String type, int index, boolean consume) {
    // Positions 5 and above are never recorded, because at most five names are saved and so at
    // most five positions are checked; such positions are rejected at once.
    if (index >= 5) {
      return false;
    }
    if (TextUtils.isEmpty(type)) {
      type = "default";
    }
    List<Integer> numbers = shownIndexes.get(type);
    if (numbers == null || numbers.isEmpty()) {
      return false;
    }
    for (Iterator<Integer> iter = numbers.iterator(); iter.hasNext();) {
      if (iter.next() == index) {
        if (consume) {
          iter.remove();
        }
        return true;
      }
    }
    return false;
  }

  public static boolean hasIndex(String type, int index) {
    return consumeIndex(type, index, false);
  }

  public static void removeIndex(String type, int index) {
    consumeIndex(type, index, true);
  }

  public static void clearIndexes(String type) {
    if (TextUtils.isEmpty(type)) {
      type = "default";
    }
    shownIndexes.remove(type);
  }

}
