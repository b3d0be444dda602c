/*
 * Tests AppInfo's parsing of the server's app array, its copy and Parcel round trip, the choice of
 * creative by view size, and AppListAdapter.formatSize. The JSON holds two apps. The first has
 * four creatives whose file names end in width_height, and matchCreativeForView compares those
 * sizes with the laid-out view.
 */
package com.brarofen.ads.sdk.loader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppInfoTest {

  /**
   * superior 1 must parse as featured and 2 as not; imprUrl and installedCountStr map to
   * impressionUrl and installedCount.
   */
  private static final String JSON = "[{\"bidId\":7,\"packageName\":\"p.one\",\"title\":\"One\","
      + "\"superior\":1,\"imprUrl\":\"http://i\",\"installedCountStr\":\"9\",\"appsize\":2048,"
      + "\"creatives\":[\"http://c/a_320_480.png\",\"http://c/b_640_960.jpg\","
      + "\"http://c/c_960_640.png\",\"http://c/d_1280_720.png\"]},"
      + "{\"bidId\":8,\"packageName\":\"p.two\",\"superior\":2}]";

  @Test
  public void parseAppsMapsTheServerFields() {
    List<AppInfo> apps = AppInfo.parseApps(JSON);
    assertEquals(2, apps.size());
    AppInfo one = apps.get(0);
    assertEquals(7, one.bidId);
    assertEquals("p.one", one.packageName);
    assertEquals("http://i", one.impressionUrl);
    assertEquals("9", one.installedCount);
    assertEquals(2048, one.appSize);
    assertTrue(one.featured);
    assertFalse(apps.get(1).featured);
    assertEquals(4, one.creatives.length);

    // An empty string gives null while malformed JSON gives an empty list, so callers have to
    // handle both results.
    assertNull(AppInfo.parseApps(""));
    assertTrue(AppInfo.parseApps("{not json").isEmpty());
  }

  @Test
  public void creativesSurviveCopyAndParcel() {
    AppInfo app = AppInfo.parseApps(JSON).get(0);
    Parcel parcel = Parcel.obtain();
    // Writes a copy rather than the original, so the round trip also checks that copy keeps
    // creatives, md5 and featured.
    AppInfo.copy(app).writeToParcel(parcel, 0);
    // Rewinds to the start; otherwise createFromParcel would read from the end of the written
    // data.
    parcel.setDataPosition(0);
    AppInfo read = (AppInfo) AppInfo.CREATOR.createFromParcel(parcel);
    assertArrayEquals(app.creatives, read.creatives);
    assertEquals(app.md5, read.md5);
    assertEquals(app.featured, read.featured);
  }

  @Test
  public void matchCreativeForViewPicksTheLargestThatFitsTheOrientation() {
    AppInfo app = AppInfo.parseApps(JSON).get(0);
    // A 700x1000 view is portrait: 640x960 fits and is larger than 320x480, so b is picked. At
    // 400x900 only 320x480 fits, so a is picked.
    assertEquals("http://c/b_640_960.jpg", app.matchCreativeForView(view(700, 1000)));
    assertEquals("http://c/a_320_480.png", app.matchCreativeForView(view(400, 900)));
    // Landscape views take landscape creatives: c (960x640) fits 1000x700, and d (1280x720) fits
    // 1300x800.
    assertEquals("http://c/c_960_640.png", app.matchCreativeForView(view(1000, 700)));
    assertEquals("http://c/d_1280_720.png", app.matchCreativeForView(view(1300, 800)));
    // nothing fits: the first creative
    assertEquals("http://c/a_320_480.png", app.matchCreativeForView(view(100, 200)));
    // a first creative that does not fit sets no bar for the others
    AppInfo other = new AppInfo();
    // In a 320x470 view, 960x640 does not fit but 200x300 does, so the second creative wins
    // instead of the fallback to the first.
    other.creatives = new String[] {"http://c/w_960_640.png", "http://c/s_200_300.png"};
    assertEquals("http://c/s_200_300.png", other.matchCreativeForView(view(320, 470)));
  }

  @Test
  public void formatSizePicksTheUnit() {
    // Zero prints without a decimal, and exactly 1 MiB is still shown in KB; the GB case uses a
    // fractional double argument.
    assertEquals("0KB", AppListAdapter.formatSize(0));
    assertEquals("1.5KB", AppListAdapter.formatSize(1536));
    assertEquals("1024.0KB", AppListAdapter.formatSize(1024 * 1024));
    assertEquals("5.0MB", AppListAdapter.formatSize(5 * 1024 * 1024));
    assertEquals("2.5GB", AppListAdapter.formatSize(2.5 * 1024 * 1024 * 1024));
  }

  private static ImageView view(int width, int height) {
    // layout gives the view the size the creative check compares against, without attaching the
    // view to a window.
    ImageView view = new ImageView(RuntimeEnvironment.getApplication());
    view.layout(0, 0, width, height);
    return view;
  }
}
