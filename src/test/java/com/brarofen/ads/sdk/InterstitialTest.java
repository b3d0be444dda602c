/*
 * Checks the interstitial AppWidget in both show modes. In WIDGET mode the caller places the
 * widget in its own layout and gets the close click through a listener. In FULL_SCREEN mode each
 * call starts AppWidgetContainerActivity and shows the next ad, until one arrives with a big
 * picture creative. The test then checks which image URL that picture picks, that a tap opens the
 * confirm screen, and that its close button finishes the screen. awaitAd is shared with
 * InterstitialCycleTest.
 */
package com.brarofen.ads.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brarofen.ads.example.Screens;
import com.brarofen.ads.sdk.loader.AppInfo;
import com.brarofen.ads.sdk.utils.ResourceUtils;
import com.brarofen.ads.sdk.widget.AppWidget;
import com.android.volley.toolbox.NetworkImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {

  @Test
  public void asAWidgetItShowsAnAdInTheCallersLayoutAndCallsTheCloseListener() throws Exception {
    StandIn.initSdk();
    Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    FrameLayout container = new FrameLayout(host);
    host.setContentView(container);
    final AtomicReference<View> closed = new AtomicReference<View>();

    // In WIDGET mode the returned widget is not attached anywhere, so the test adds it to the
    // container itself.
    final AppWidget widget = Ads.showAppWidget(host, container, StandIn.TAG,
        Ads.ShowMode.WIDGET, new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            closed.set(v);
          }
        });
    container.addView(widget);
    awaitAd(widget);
    assertTrue(StandIn.server().impressions().contains(
        "/impression?bidId=1001&adformat=interstitial"));

    View close = widget.findViewById(ResourceUtils.getIdId("app_widget_close_button"));
    close.performClick();
    assertSame(close, closed.get());
    // Closing only calls the listener with the clicked view; the host activity keeps running.
    assertTrue(!host.isFinishing());
  }

  @Test
  public void fullScreenEachWidgetShowsTheNextAdAndCreativesShowAsABigPicture()
      throws Exception {
    Context context = StandIn.initSdk();
    String previous = null;
    AppWidgetContainerActivity screen;
    View bigPicture;
    // Each pass opens a new full-screen widget, and its title must differ from the previous one,
    // so each opening shows the next ad. The loop stops at the first ad whose big picture is shown
    // and fails once 6 passes find none.
    for (int i = 0; ; i++) {
      assertTrue("no big picture", i < 6);
      Ads.showAppWidget(context, null, StandIn.TAG, Ads.ShowMode.FULL_SCREEN);
      screen = StandIn.openStarted(AppWidgetContainerActivity.class);
      AppWidget widget = (AppWidget) screen.findViewById(
          ResourceUtils.getIdId("wdj_ad_widget_interstitial"));
      awaitAd(widget);
      bigPicture = widget.findViewById(ResourceUtils.getIdId("wdj_ad_interstitial_big_picture"));
      if (bigPicture.isShown()) {
        break;
      }
      String title = ((TextView) widget.findViewById(ResourceUtils.getIdId("app_widget_title")))
          .getText().toString();
      assertNotEquals(previous, title);
      previous = title;
    }
    // While the big picture is shown, the normal content view is hidden.
    assertTrue(!screen.findViewById(ResourceUtils.getIdId("wdj_app_widget_content_view"))
        .isShown());
    // once laid out on the portrait screen, the portrait creative that fits, not the first listed
    final NetworkImageView picture = (NetworkImageView) bigPicture;
    // The image URL is only set once the view has a size, so the test waits for it to be non-null.
    Screens.waitFor(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return picture.getImageURL() != null;
      }
    });
    assertEquals("http://adslist.example/img/creative_200_300.png", picture.getImageURL());

    // a tap on the picture opens the confirm screen for its app
    bigPicture.performClick();
    // The tap starts an activity with the confirm action and passes the Note Keeper AppInfo as the
    // data_appInfo parcelable extra.
    Intent confirm = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals("show_ad_widget_to_confirm", confirm.getAction());
    assertEquals("com.example.notekeeper",
        ((AppInfo) confirm.getParcelableExtra("data_appInfo")).packageName);

    screen.findViewById(ResourceUtils.getIdId("wdj_big_interstitial_close_button")).performClick();
    assertTrue(screen.isFinishing());
  }

  /**
   * An ad counts as loaded once the empty view is no longer shown.
   */
  static void awaitAd(final AppWidget widget) throws Exception {
    Screens.waitFor(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return !widget.findViewById(ResourceUtils.getIdId("app_widget_empty_view")).isShown();
      }
    });
  }
}
