/*
 * Attaches AdTouchListener to a laid-out card, touches a child view rather than the card, and
 * reads back the log event for the ad id from the SDK set up by StandIn.initSdk.
 */
package com.brarofen.ads.sdk.widget;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarofen.ads.sdk.StandIn;
import com.brarofen.ads.sdk.log.LogHelper;
import com.brarofen.ads.sdk.utils.ResourceUtils;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdTouchListenerTest {

  @Test
  public void aTouchOnAnyViewOfTheAdIsLoggedOnce() throws Exception {
    Context context = StandIn.initSdk();
    ResourceUtils.init(context);
    LinearLayout card = new LinearLayout(context);
    TextView title = new TextView(context);
    title.setId(View.generateViewId());
    card.addView(title);
    card.layout(0, 0, 300, 100);
    AdTouchListener.attach(card, null, LogHelper.AdType.banner, "com.example.app", "ad-7");

    long now = SystemClock.uptimeMillis();
    // The MOVE at 5, 6 comes first, and the expected coordinates 12.0 x 30.0 show that only the
    // DOWN is logged.
    title.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 5, 6, 0));
    title.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 12, 30, 0));

    JsonObject params = StandIn.awaitLogEvent("ad_id", "ad-7").getAsJsonObject("params");
    // The action and the ad type travel as their enum ordinals written as strings, and name is the
    // simple class name of the touched view.
    assertEquals(String.valueOf(LogHelper.AdAction.touchEvent.ordinal()),
        params.get("ad_action").getAsString());
    assertEquals(String.valueOf(LogHelper.AdType.banner.ordinal()),
        params.get("ad_type").getAsString());
    assertEquals("com.example.app", params.get("ad_pn").getAsString());
    assertEquals("TextView", params.get("name").getAsString());
    assertEquals("12.0 x 30.0", params.get("coordinates").getAsString());
  }
}
