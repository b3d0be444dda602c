/*
 * Checks how RecentAppTracker marks the positions in a fresh app list whose packages were not in
 * the previous list for the same type, and that a null or empty type shares the "default" entry.
 */
package com.brarofen.ads.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brarofen.ads.sdk.loader.AppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecentAppTrackerTest {

  @Test
  public void appsNewSinceTheLastListAreCountedByIndex() {
    Context context = RuntimeEnvironment.getApplication();
    RecentAppTracker.refreshLastApps(context, "games", apps("a", "b", "c", "d", "e", "f"));
    // The first list of a type has nothing to compare with, so no index is marked.
    assertEquals(0, RecentAppTracker.getShownCount("games"));

    // x at 1 and y at 3 are new; f at index 5 is past the five remembered apps
    RecentAppTracker.refreshLastApps(context, "games", apps("a", "x", "b", "y", "c", "z"));
    // Only indexes 1 and 3 are marked: z at index 5 is also new but is not counted, and a, b and c
    // were in the last list.
    assertEquals(2, RecentAppTracker.getShownCount("games"));
    assertTrue(RecentAppTracker.hasIndex("games", 1));
    assertTrue(RecentAppTracker.hasIndex("games", 3));
    assertFalse(RecentAppTracker.hasIndex("games", 0));
    assertFalse(RecentAppTracker.hasIndex("games", 5));

    // removeIndex and clearIndexes change only the marked indexes, lowering the count from 2 to 1
    // and then to 0.
    RecentAppTracker.removeIndex("games", 1);
    assertFalse(RecentAppTracker.hasIndex("games", 1));
    assertEquals(1, RecentAppTracker.getShownCount("games"));
    RecentAppTracker.clearIndexes("games");
    assertEquals(0, RecentAppTracker.getShownCount("games"));
  }

  @Test
  public void anEmptyTypeIsTheDefaultType() {
    Context context = RuntimeEnvironment.getApplication();
    RecentAppTracker.refreshLastApps(context, null, apps("a"));
    RecentAppTracker.refreshLastApps(context, "", apps("n"));
    // The "" list is compared with the null list's "a", so n at index 0 is new; a count of 1
    // proves that null and "" both map to "default".
    assertEquals(1, RecentAppTracker.getShownCount("default"));
    assertTrue(RecentAppTracker.hasIndex(null, 0));
  }

  private static List<AppInfo> apps(String... packageNames) {
    List<AppInfo> apps = new ArrayList<AppInfo>();
    for (String packageName : packageNames) {
      AppInfo app = new AppInfo();
      app.packageName = packageName;
      apps.add(app);
    }
    return apps;
  }
}
