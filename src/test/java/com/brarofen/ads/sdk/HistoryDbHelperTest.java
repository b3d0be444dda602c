/*
 * Checks the frequency cap kept by HistoryDbHelper, using an interstitial cap written straight
 * into SharedData.adConfig. Two shows inside a one-hour window block an id, while other ids and a
 * null id are still allowed. A window that has already ended never blocks.
 */
package com.brarofen.ads.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brarofen.ads.sdk.models.AdConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HistoryDbHelperTest {

  @Test
  public void anAdReachingItsCapWithinItsWindowIsNotShownAgainUntilTheWindowEnds() {
    SharedData.setup(RuntimeEnvironment.getApplication());
    SharedData.adConfig = new AdConfig();
    SharedData.adConfig.frequencyCaps = new AdConfig.FrequencyCaps();
    SharedData.adConfig.frequencyCaps.interstitial = new AdConfig.FrequencyCap();
    SharedData.adConfig.frequencyCaps.interstitial.cap = 2;
    SharedData.adConfig.frequencyCaps.interstitial.expiredTime = 3600000;
    HistoryDbHelper history = SharedData.database;

    // With cap 2, one show leaves id 1 showable and the second show reaches the cap.
    history.recordShow(1);
    assertTrue(history.canShow(1));
    history.recordShow(1);
    assertFalse(history.canShow(1));
    assertTrue(history.canShow(2));
    assertTrue(history.canShow(null));

    // a window that has already ended starts over with each show
    SharedData.adConfig.frequencyCaps.interstitial.expiredTime = -1;
    // With expiredTime -1, every earlier show already falls outside the window, so three shows of
    // id 3 still leave it showable.
    history.recordShow(3);
    history.recordShow(3);
    history.recordShow(3);
    assertTrue(history.canShow(3));
  }
}
