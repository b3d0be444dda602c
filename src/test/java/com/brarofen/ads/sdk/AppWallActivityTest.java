/*
 * Drives the app wall activity through Robolectric. Each test initializes the SDK with
 * StandIn.initSdk, opens the wall with openWall and waits until its list has rows, then checks
 * views, the requests and impressions recorded by StandIn.server(), and saved state. The first
 * test seeds the game list from the last visit in ConfigPrefs, so the wall can mark unseen apps,
 * ask for its next page, and show a badge when opened a second time. The second test follows a
 * list item into its detail page and back. The lookup helpers resolve view ids by resource name
 * through ResourceUtils, so they only work after initSdk.
 */
package com.brarofen.ads.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brarofen.ads.example.Screens;
import com.brarofen.ads.sdk.utils.ConfigPrefs;
import com.brarofen.ads.sdk.utils.ResourceUtils;
import com.brarofen.ads.sdk.widget.tabs.FragmentTabsAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.AdServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class AppWallActivityTest {

  @Test
  public void theWallHasATabPerCategoryPagesItsListAndMarksNewApps() throws Exception {
    Context context = StandIn.initSdk();
    final AdServerStandIn server = StandIn.server();
    server.clearRecords();
    // the last visit saw the first game and two others, so the second and third are new
    ConfigPrefs.putString(context, "last_appsgame",
        "[\"com.example.puzzlegarden\", \"old.one\", \"old.two\"]");

    AppWallActivity wall = openWall(context);
    List<String> texts = Screens.visibleTexts(wall.getWindow().getDecorView());
    // Both tab labels and the three game titles must be visible at once. Note Keeper, which
    // PlacementApiTest loads from the tool category, must not appear on the games page that is
    // shown.
    assertTrue(texts.containsAll(java.util.Arrays.asList("游戏", "工具", "Puzzle Garden",
        "Rocket Race", "Word Hunt")));
    assertFalse(texts.contains("Note Keeper"));
    // only the page shown is visible to the user
    ViewPager pager = (ViewPager) wall.findViewById(ResourceUtils.getIdId("pager"));
    FragmentTabsAdapter pages = (FragmentTabsAdapter) pager.getAdapter();
    // getOrCreateFragment returns the fragment for a position whether or not it is on screen. This
    // lets the test check the user-visible hint on both tabs: true for page 0 and false for page
    // 1.
    assertTrue(pages.getOrCreateFragment(pager, 0).getUserVisibleHint());
    assertFalse(pages.getOrCreateFragment(pager, 1).getUserVisibleHint());

    ListView list = list(wall);
    // Row 0 is Puzzle Garden, which is in the seeded history, so it gets the normal card
    // background. Row 1 is not in the history and gets the highlight background.
    assertEquals(ResourceUtils.getDrawableId("wdj_ads_card_background_normal"),
        shadowOf(list.getChildAt(0).getBackground()).getCreatedFromResId());
    assertEquals(ResourceUtils.getDrawableId("wdj_ad_card_background_highlight"),
        shadowOf(list.getChildAt(1).getBackground()).getCreatedFromResId());
    // With the history [puzzlegarden, old.one, old.two], the two game apps outside it, Rocket Race
    // and Word Hunt, give an update count of 2 for the game category.
    assertEquals(2, Ads.getUpdateAdCount("game"));

    // reaching the end of the list asks for the next page
    Screens.waitFor(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        // Any recorded list request in the game category that starts at 20 ends the wait. Other
        // requests, including the first page, are skipped.
        for (Map<String, String> request : server.listRequests()) {
          if ("20".equals(request.get("startNum")) && "game".equals(request.get("appCategory"))) {
            return true;
          }
        }
        return false;
      }
    });
    // By the time the next page was requested, the second game ad (bid 1002) must have logged its
    // appwall impression.
    assertTrue(server.impressions().contains("/impression?bidId=1002&adformat=appwall"));

    // opened again, the games tab carries the count of new apps
    AppWallActivity again = openWall(context);
    // On the second opening, the badge view on the games tab is shown and reads 2, the count of
    // new apps found above.
    TextView badge = (TextView) again.findViewById(ResourceUtils.getIdId("number_view"));
    assertTrue(badge.isShown());
    assertEquals("2", badge.getText().toString());
  }

  @Test
  public void aListItemOpensItsDetailPageAndBackReturns() throws Exception {
    Context context = StandIn.initSdk();
    StandIn.mountStorage();
    AdServerStandIn server = StandIn.server();
    AppWallActivity wall = openWall(context);
    ListView list = list(wall);
    // Clicking row 0 opens the Puzzle Garden detail page. The wait ends once its appwall_detail
    // impression for bid 1001 is recorded, which happens after the page is showing.
    list.performItemClick(list.getChildAt(0), 0, 0);
    Screens.waitFor(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return server.impressions().contains("/impression?bidId=1001&adformat=appwall_detail");
      }
    });

    TextView title = (TextView) wall.findViewById(ResourceUtils.getIdId("app_detail_app_title"));
    assertEquals("Puzzle Garden ", title.getText().toString());
    // getCompoundDrawables returns left, top, right and bottom, so index 2 is the featured badge
    // placed after the title, which itself ends in a space.
    assertNotNull("featured badge", title.getCompoundDrawables()[2]);
    assertEquals("120000次下载  5.0MB", text(wall, "app_detail_app_sub_title"));
    assertEquals("Match tiles to grow flowers.\n\nThree hundred levels.",
        text(wall, "app_detail_description_area").trim());
    LinearLayout gallery =
        (LinearLayout) wall.findViewById(ResourceUtils.getIdId("app_detail_image_gallery"));
    assertEquals(2, gallery.getChildCount());
    // The Volley thread count is taken while the detail page is open, so the last wait can see it
    // drop once the page has closed.
    final int open = StandIn.volleyThreads();

    // the install button's label follows the download, and the page closes
    Button install =
        (Button) wall.findViewById(ResourceUtils.getIdId("app_detail_install_button"));
    install.performClick();
    // The label changes as soon as the click is handled, before the main looper is idled.
    assertEquals("下载中", install.getText().toString());
    // Idling the main looper runs the posted work that removes the detail fragment. Only after
    // that are the fragment tag gone and the list visible again.
    shadowOf(android.os.Looper.getMainLooper()).idle();
    assertNull(wall.getSupportFragmentManager().findFragmentByTag("AppDetailFragment"));
    assertTrue(list(wall).isShown());
    Screens.waitFor(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        // The label turns to the install label later, once the download has finished in the
        // background, so the check polls.
        return "安装".contentEquals(install.getText());
      }
    });
    // closed, the page's request queue stops
    Screens.waitFor(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return StandIn.volleyThreads() < open;
      }
    });
  }

  /**
   * Asks Ads to show the wall for StandIn.TAG and takes the activity that was started. It then
   * waits for more than one row, so callers can safely index rows 0 and 1.
   */
  private static AppWallActivity openWall(Context context) throws Exception {
    Ads.showAppWall(context, StandIn.TAG);
    final AppWallActivity wall = StandIn.openStarted(AppWallActivity.class);
    Screens.waitFor(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return list(wall).getChildCount() > 1;
      }
    });
    return wall;
  }

  private static ListView list(AppWallActivity wall) {
    return (ListView) wall.findViewById(ResourceUtils.getIdId("wdj_apps_list"));
  }

  /**
   * Throws ClassCastException if the id names a view that is not a TextView, and
   * NullPointerException if no view has that id.
   */
  private static String text(AppWallActivity activity, String id) {
    return ((TextView) activity.findViewById(ResourceUtils.getIdId(id))).getText().toString();
  }
}
