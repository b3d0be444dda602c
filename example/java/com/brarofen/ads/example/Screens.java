/*
 * Helpers that read a view tree and wait on conditions under Robolectric. visibleTexts walks the
 * tree depth-first, so texts come in tree order. waitFor advances the main looper's clock
 * alongside real sleeps.
 */
package com.brarofen.ads.example;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Reading a screen under Robolectric, as a person would see it. */
public final class Screens {

  /** The texts on screen, top to bottom: shown, non-empty and inside the window. */
  public static List<String> visibleTexts(View root) {
    List<String> texts = new ArrayList<String>();
    collect(root, texts);
    return texts;
  }

  private static void collect(View view, List<String> texts) {
    // A hidden or gone view cuts off its whole subtree, children included.
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    // getGlobalVisibleRect is false when no part of the view lies inside the window, so such texts
    // are skipped.
    if (view instanceof TextView && view.getGlobalVisibleRect(new Rect())) {
      CharSequence text = ((TextView) view).getText();
      if (text != null && text.toString().trim().length() > 0) {
        // Stored trimmed; text made only of whitespace was already dropped by the check above.
        texts.add(text.toString().trim());
      }
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        collect(group.getChildAt(i), texts);
      }
    }
  }

  /**
   * Runs the main looper, its clock going on with the real one, so that the network answers,
   * until the condition holds; fails after ten seconds.
   */
  public static void waitFor(Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.call()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("Timed out waiting");
      }
      // Each turn advances the looper's clock by 20 ms and sleeps 20 ms of real time, so delayed
      // posts keep pace with network threads. The condition is checked before the looper runs, so
      // a condition that already holds returns at once.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      Thread.sleep(20);
    }
  }
}
