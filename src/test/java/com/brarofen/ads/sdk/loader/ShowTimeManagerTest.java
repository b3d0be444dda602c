/*
 * Tests ShowTimeManager's per-format show caps, read from adFormatConfigs in the cached config.
 * Shows are counted per app, and filterShown drops apps that have reached a format's maxShowCount
 * while their record is still valid. saveRecords persists the counts to ConfigPrefs and
 * clearRecords resets them. configure writes the config, then init reads it, then clearRecords
 * drops counts left over from an earlier test.
 */
package com.brarofen.ads.sdk.loader;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.brarofen.ads.sdk.utils.ConfigPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShowTimeManagerTest {

  private final Context context = RuntimeEnvironment.getApplication();

  private void configure(String adFormatConfigs) {
    ConfigPrefs.putString(context, "ADS_CONFIG", "{\"adFormatConfigs\": " + adFormatConfigs + "}");
    // init has to follow putString so that it reads the new config; clearRecords after it starts
    // each test from zero shows.
    ShowTimeManager.init(context);
    ShowTimeManager.clearRecords(context);
  }

  @Test
  public void anAppShownUpToItsCapIsFilteredForThatFormatOnly() {
    configure("{\"appwall\": {\"maxShowCount\": 2, \"validMillis\": 3600000}}");
    AppInfo a = app("a");
    ShowTimeManager.recordShow(a);
    // With a cap of 2, a still passes after one show and is filtered for appwall after the second;
    // interstitial has no config, so nothing is filtered there.
    assertEquals(names("a", "b"), filter(Fetcher.AdFormat.appwall, "a", "b"));
    ShowTimeManager.recordShow(a);
    assertEquals(names("b"), filter(Fetcher.AdFormat.appwall, "a", "b"));
    assertEquals(names("a", "b"), filter(Fetcher.AdFormat.interstitial, "a", "b"));

    ShowTimeManager.saveRecords(context);
    // The saved count is 2, one for each recordShow.
    assertEquals(2, ConfigPrefs.getAppShowTimes(context).get("a").showCount);

    ShowTimeManager.clearRecords(context);
    assertEquals(names("a", "b"), filter(Fetcher.AdFormat.appwall, "a", "b"));
  }

  @Test
  public void anExpiredRecordNoLongerFilters() {
    // A validMillis of -1 makes each record expire at once, so even a cap of 0 filters nothing.
    configure("{\"appwall\": {\"maxShowCount\": 0, \"validMillis\": -1}}");
    ShowTimeManager.recordShow(app("a"));
    assertEquals(names("a"), filter(Fetcher.AdFormat.appwall, "a"));
  }

  @Test
  public void nothingIsRecordedWithoutAShowTimeConfig() {
    // With no format config, recordShow keeps nothing, so saving leaves no entries.
    configure("{}");
    ShowTimeManager.recordShow(app("a"));
    ShowTimeManager.saveRecords(context);
    assertEquals(0, ConfigPrefs.getAppShowTimes(context).size());
  }

  /**
   * Builds fresh AppInfo objects from package names, so filtering has to match by packageName
   * rather than by object identity.
   */
  private List<String> filter(Fetcher.AdFormat format, String... packageNames) {
    List<AppInfo> apps = new ArrayList<AppInfo>();
    for (String packageName : packageNames) {
      apps.add(app(packageName));
    }
    List<String> left = new ArrayList<String>();
    for (AppInfo app : ShowTimeManager.filterShown(context, format, apps)) {
      left.add(app.packageName);
    }
    return left;
  }

  private static List<String> names(String... names) {
    return Arrays.asList(names);
  }

  private static AppInfo app(String packageName) {
    AppInfo app = new AppInfo();
    app.packageName = packageName;
    return app;
  }
}
