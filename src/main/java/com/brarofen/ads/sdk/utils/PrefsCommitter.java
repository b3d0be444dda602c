/*
 * Persists SharedPreferences edits without blocking the caller: apply on SDK 9 and above,
 * otherwise commit on one shared background thread.
 */
package com.brarofen.ads.sdk.utils;

import android.annotation.TargetApi;
import android.content.SharedPreferences;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Commits shared preference changes without blocking the caller. */
public class PrefsCommitter {

  /**
   * A single thread runs queued commits one at a time in submission order, so later edits land
   * after earlier ones.
   */
  private static final ExecutorService writeExecutor = Executors.newSingleThreadExecutor();

  /**
   * Calls apply on SDK 9 and above; below SDK 9 calls commit on a background thread.
   */
  @TargetApi(9)
  public static void applyEditor(final SharedPreferences.Editor editor) {
    if (DeviceUtils.isSdkAtLeast(9)) {
      editor.apply();
    } else {
      writeExecutor.execute(new Runnable() {
        public void run() {
          editor.commit();
        }
      });
    }
  }
}
