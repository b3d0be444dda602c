/*
 * Limits how often the same app is shown for each ad format. recordShow counts shows per package
 * name with an expiry time, and filterShown drops apps whose unexpired count has reached the
 * format's maxShowCount. Expired or empty records are deleted as they are checked. Counts live in
 * a static map that loadRecords fills from preferences and saveRecords writes back; recordShow
 * alone does not persist them.
 */
package com.brarofen.ads.sdk.loader;

import android.content.Context;
import android.util.Log;

import com.brarofen.ads.sdk.config.InitResponseHandler;
import com.brarofen.ads.sdk.config.InitResponseHandler.ShowTimeConfig;
import com.brarofen.ads.sdk.utils.ConfigPrefs;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ShowTimeManager {

    private static final String TAG = ShowTimeManager.class.getSimpleName();
    /**
     * Per-format limits keyed by AdFormat name, taken from the stored init config.
     */
    private static Map<String, ShowTimeConfig> formatConfigs;
    private static Map<String, ShowTimeRecord> showTimeRecords = new HashMap<>();

    public static void init(Context context) {
        formatConfigs = InitResponseHandler.getConfig(context).adFormatConfigs;
        // Merges stored counts into the in-memory map.
        loadRecords(context);
    }

    public static void clearRecords(Context context) {
        showTimeRecords.clear();
        saveRecords(context);
    }

    private static boolean shouldFilter(Context context, String packageName, Fetcher.AdFormat adFormat) {
        if (showTimeRecords == null) {
            loadRecords(context);
        }
        if (formatConfigs == null) {
            init(context);
        }

        ShowTimeConfig formatConfig = formatConfigs.get(adFormat.name());
        // Example: with maxShowCount 3, a valid record of 3 shows filters the app. A format with
        // no config never filters.
        return formatConfig != null && isRecordValid(packageName) && showTimeRecords.get(packageName).showCount >= formatConfig.maxShowCount;
    }

    private static boolean hasRecord(String packageName) {
        ShowTimeRecord record = showTimeRecords.get(packageName);
        return (record != null && record.showCount > 0);
    }

    private static boolean isRecordValid(String packageName) {
        // Expired or zero-count records are removed here as a side effect, so the next recordShow
        // starts a new count and a new expiry.
        if (!hasRecord(packageName) || showTimeRecords.get(packageName).expireTime < System.currentTimeMillis()) {
            showTimeRecords.remove(packageName);
            return false;
        }

        return true;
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

    public static void recordShow(AppInfo appInfo) {
        String packageName = appInfo.packageName;
        ShowTimeRecord record = showTimeRecords.get(packageName);
        if (record == null) {
            record = new ShowTimeRecord();
            record.packageName = appInfo.packageName;
            record.showCount = 0;
            // Without any format config the show is not recorded at all.
            if (formatConfigs == null || formatConfigs.isEmpty()) {
                return;
            }
            // The expiry is fixed at the first show; later shows increase the count without
            // extending it.
            Map.Entry<String, ShowTimeConfig> entryFormatConfig = formatConfigs.entrySet().iterator().next(); // Just get the time expiry from the first item in the map.
            if (entryFormatConfig != null) {
                ShowTimeConfig formatConfig = entryFormatConfig.getValue();
                record.expireTime = System.currentTimeMillis() + formatConfig.validMillis;
            }

        }
        record.showCount++;
        showTimeRecords.put(record.packageName, record);
    }

    public static List<AppInfo> filterShown(Context context, Fetcher.AdFormat adFormat, List<AppInfo> appList) {
        Log.d(TAG, "Original List: " + appList.toString());
        Log.d(TAG, "Original size: " + appList.size());
        Iterator<AppInfo> iterator = appList.iterator();
        while (iterator.hasNext()) {
            if (shouldFilter(context, iterator.next().packageName, adFormat)) {
                iterator.remove();
            }
        }
        Log.d(TAG, "Filtered List: " + appList.toString());
        Log.d(TAG, "Filtered size: " + appList.size());
        return appList;
    }

    @SuppressWarnings("unchecked")
    public static void loadRecords(Context context) {
        Map<String, ShowTimeRecord> map = ConfigPrefs.getAppShowTimes(context);
        if (map == null || map.isEmpty()) {
            return;
        }
        // Stored entries are put over the current map rather than replacing it, so in-memory
        // records for other packages remain.
        for (Map.Entry<String, ShowTimeRecord> entry : map.entrySet()) {
            showTimeRecords.put(entry.getKey(), entry.getValue());
        }
        Log.d(TAG, "ShowTime Map from SP: " + showTimeRecords.toString());
    }

    public static void saveRecords(Context context) {
        ConfigPrefs.putAppShowTimes(context, showTimeRecords);
    }
}
