/*
 * Caps how often each package is shown per ad format, keyed by package name in a static map shared
 * by all callers. recordShow counts each bind and starts an expiry window on the first show;
 * filterShown drops apps whose count has reached the rule's maxShowCount while that window is
 * open. Rules come from AdConfigStore through init, and counts are loaded from and saved to
 * PrefsStore.
 */
package com.brarofen.ads.sdk.loader;

import android.content.Context;
import android.util.Log;

import com.brarofen.ads.sdk.config.AdConfigStore;
import com.brarofen.ads.sdk.utils.PrefsStore;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ShowTimeManager {
    
    private final static String TAG = ShowTimeManager.class.getSimpleName();
    
    /**
     * Maps package name to record; expired records are pruned lazily by isShowTimeValid.
     */
    private static Map<String, ShowTimeRecord> showTimes;
    
    /**
     * Keyed by AdFormat name; null until init runs.
     */
    private static Map<String, AdConfigStore.ShowTimeRule> rules;
    
    static {
        showTimes = new HashMap<String, ShowTimeRecord>();
    }
    
    public static void init(Context context) {
        rules = AdConfigStore.getInstance(context).showTimeRules;
        loadFromPrefs(context);
    }
    
    public static void clear(Context context) {
        showTimes.clear();
        saveToPrefs(context);
    }
    
    /**
     * Loads prefs and rules lazily if they are missing. A package is hidden only when a rule
     * exists for the format and its record is unexpired with showCount at least maxShowCount. With
     * maxShowCount 3, the third recorded show hides the app on the next filter.
     */
    private static boolean shouldHide(Context context, String packageName, Fetcher.AdFormat format) {
        if (showTimes == null || showTimes.isEmpty()) {
            ShowTimeManager.loadFromPrefs(context);
        }
        if (rules == null) {
            ShowTimeManager.init(context);
        }
        AdConfigStore.ShowTimeRule rule = null;
        if (rules != null) {
            rule = rules.get(format.name());
        }
        ShowTimeRecord record = showTimes.get(packageName);
        if (rule == null || !isShowTimeValid(packageName)) {
            return false;
        }
        
        if (record != null) {
            if (record.showCount >= rule.maxShowCount) {
                return true;
            }
        }
        
        return false;
    }
    
    private static boolean hasShowTime(String packageName) {
        ShowTimeRecord showRecord = showTimes.get(packageName);
        if (showRecord != null && showRecord.showCount > 0) {
            return true;
        }
        return false;
    }
    
    /**
     * Also removes records with no shows or a past expireTime, so a stale count does not keep
     * hiding an app.
     */
    private static boolean isShowTimeValid(String packageName) {
        if (hasShowTime(packageName) && showTimes.get(packageName).expireTime >= System.currentTimeMillis()) {
            return true;
        }
        showTimes.remove(packageName);
        return false;
    }
    
    public static class ShowTimeRecord {
        String packageName;
        int showCount;
        long expireTime;
        
        @Override
        public String toString() {
            return packageName + " | " + showCount + " | " + expireTime;
        }
    }
    
    /**
     * New packages are recorded only when rules are loaded. Their expiry uses the interval of
     * whichever rule the map iterator returns first, not the rule for any particular format. The
     * expiry is set only on the first show, so later shows do not extend the window, and nothing
     * is written to prefs here.
     */
    public static void recordShow(AppInfo info) {
        ShowTimeRecord record = null;
        String packageName = info.packageName;
        record = showTimes.get(packageName);
        if (record == null) {
            record = new ShowTimeRecord();
            record.packageName = info.packageName;
            record.showCount = 0;
            
            if (rules == null || rules.isEmpty()) {
                return;
            }
            
            Map.Entry<String, AdConfigStore.ShowTimeRule> entry = rules.entrySet().iterator().next();
            if (entry != null) {
                AdConfigStore.ShowTimeRule rule = entry.getValue();
                record.expireTime = System.currentTimeMillis() + rule.expireInterval;
            }
        }
        record.showCount++;
        showTimes.put(record.packageName, record);
    }
    
    /**
     * Removes entries from newAdList in place and returns the same list.
     */
    public static List<AppInfo> filterShown(Context context, Fetcher.AdFormat format, List<AppInfo> newAdList) {
        Log.d(TAG, "Original List: " + newAdList.toString());
        Log.d(TAG, "Original size: " + newAdList.size());
        Iterator<AppInfo> iterator = newAdList.iterator();
        while (iterator.hasNext()) {
            AppInfo appInfo = iterator.next();
            if (shouldHide(context, appInfo.packageName, format)) {
                iterator.remove();
            }
        }
        Log.d(TAG, "Filtered List: " + newAdList.toString());
        Log.d(TAG, "Filtered size: " + newAdList.size());
        return newAdList;
    }
    
    /**
     * Merges stored records over those in memory; an empty store leaves memory untouched.
     */
    public static void loadFromPrefs(Context context) {
        Map<String, ShowTimeRecord> prefsMap = PrefsStore.loadShowTimes(context);
        if (prefsMap == null || prefsMap.isEmpty()) {
            return;
        }
        for (Map.Entry<String, ShowTimeRecord> i : prefsMap.entrySet()) {
            showTimes.put(i.getKey(), i.getValue());
        }
        Log.d(TAG, "ShowTime Map from SP: " + showTimes.toString());
    }
    
    public static void  saveToPrefs(Context context){
        PrefsStore.saveShowTimes(context, showTimes);
    }
    
}
