/*
 * Checks that SafeButton ignores performClick called from code and runs its listener only after a
 * touch down and up inside its bounds.
 */
package com.brarofen.ads.sdk.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class SafeButtonTest {

  @Test
  public void theListenerFiresFromARealTouchOnly() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    SafeButton button = new SafeButton(activity);
    button.setText("OK");
    FrameLayout root = new FrameLayout(activity);
    root.addView(button, new FrameLayout.LayoutParams(200, 100));
    activity.setContentView(root);
    // The activity is set up and the looper idled so the button is laid out at 200 by 100 and the
    // touch at 50, 50 lands inside it.
    shadowOf(Looper.getMainLooper()).idle();
    final AtomicInteger clicks = new AtomicInteger();
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        clicks.incrementAndGet();
      }
    });

    // The listener is already set, yet a call from code returns false and does not run it.
    assertFalse(button.performClick());
    assertEquals(0, clicks.get());

    long now = SystemClock.uptimeMillis();
    button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
    button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 50, 50, 0));
    // View handles ACTION_UP by posting the click, so the main looper must run before the count
    // becomes 1.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, clicks.get());
  }
}
