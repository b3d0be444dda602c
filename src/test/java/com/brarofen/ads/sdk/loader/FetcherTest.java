/*
 * Tests AdFormat's URL helpers on plain strings. tagUrlWithAdFormat appends an underscore and the
 * format name to the adformat query value only, and repeated calls chain. URLs without that
 * parameter come back unchanged, and null passes through. compareUrlIgnoreAdFormat treats URLs
 * that differ only in that value as equal.
 */
package com.brarofen.ads.sdk.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brarofen.ads.sdk.loader.Fetcher.AdFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FetcherTest {

  /**
   * Has adformat=appwall followed by another parameter, so the tests also check that x=1 stays
   * untouched.
   */
  private static final String URL = "http://adslist.example/apk/a.apk?adformat=appwall&x=1";

  @Test
  public void tagUrlWithAdFormatAppendsToTheAdformatParameterOnly() {
    assertEquals("http://adslist.example/apk/a.apk?adformat=appwall_detail&x=1",
        AdFormat.tagUrlWithAdFormat(URL, AdFormat.detail));
    assertEquals("http://adslist.example/apk/a.apk?adformat=appwall_detail_confirm&x=1",
        AdFormat.tagUrlWithAdFormat(AdFormat.tagUrlWithAdFormat(URL, AdFormat.detail),
            AdFormat.confirm));
    assertEquals("http://adslist.example/apk/a.apk?x=1",
        AdFormat.tagUrlWithAdFormat("http://adslist.example/apk/a.apk?x=1", AdFormat.detail));
    assertEquals(null, AdFormat.tagUrlWithAdFormat(null, AdFormat.detail));
    // An empty base gives just the format name, with no leading underscore.
    assertEquals("banner", AdFormat.appendAdFormat("", AdFormat.banner));
  }

  @Test
  public void compareUrlIgnoreAdFormatIgnoresOnlyTheAdformat() {
    assertTrue(AdFormat.compareUrlIgnoreAdFormat(URL,
        AdFormat.tagUrlWithAdFormat(URL, AdFormat.confirm)));
    assertFalse(AdFormat.compareUrlIgnoreAdFormat(URL,
        "http://adslist.example/apk/b.apk?adformat=appwall&x=1"));
    // An empty second URL compares as unequal.
    assertFalse(AdFormat.compareUrlIgnoreAdFormat(URL, ""));
  }
}
