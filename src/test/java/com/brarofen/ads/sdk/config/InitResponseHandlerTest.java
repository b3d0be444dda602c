/*
 * Tests how InitResponseHandler reads the cached ADS_CONFIG JSON. With a missing, malformed or
 * empty object, every getter falls back to a default. With a full response, each tag's categories
 * keep the server's key order, and the format, proxy and display sections are read from their own
 * places in the object.
 */
package com.brarofen.ads.sdk.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brarofen.ads.sdk.utils.ConfigPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class InitResponseHandlerTest {

  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void withoutACachedResponseEachGetterHasADefault() {
    // Empty, unparseable and empty-object cache values must all give the same defaults: one
    // category under the empty key, no format configs, proxy adslist.example on port 80, and a
    // display delay of zero.
    for (String cached : new String[] {"", "{broken", "{}"}) {
      ConfigPrefs.putString(context, "ADS_CONFIG", cached);
      assertEquals(Arrays.asList(""), new ArrayList<String>(
          InitResponseHandler.getResponse(context, "tag").categories.keySet()));
      assertTrue(InitResponseHandler.getConfig(context).adFormatConfigs.isEmpty());
      assertEquals("adslist.example", InitResponseHandler.getProxyConfig(context).host);
      assertEquals(80, InitResponseHandler.getProxyConfig(context).port);
      assertEquals(0, InitResponseHandler.getDisplayConfig(context, "tag").delay);
    }
  }

  @Test
  public void theCachedResponseIsReadPerTagInTheServersOrder() {
    ConfigPrefs.putString(context, "ADS_CONFIG", "{\"adConfig\": {\"adlistConfig\": {"
        + "\"t1\": {\"categories\": {\"z\": \"Zed\", \"a\": \"Ay\", \"m\": \"Em\"},"
        + " \"display\": {\"delay\": 1500, \"period\": 2500}}}},"
        + " \"adFormatConfigs\": {\"banner\": {\"maxShowCount\": 4, \"validMillis\": 60000}},"
        + " \"proxy\": {\"host\": \"proxy.example\", \"port\": 8080}}");
    // Tag t1 reads its categories and its display section from its own entry under
    // adConfig.adlistConfig.
    InitResponseHandler.TagConfig t1 = InitResponseHandler.getResponse(context, "t1");
    // The keys come back as z, a, m, the order in the JSON rather than sorted, so the categories
    // map has to keep insertion order.
    assertEquals(Arrays.asList("z", "a", "m"), new ArrayList<String>(t1.categories.keySet()));
    assertEquals("Ay", t1.categories.get("a"));
    assertEquals(2500, InitResponseHandler.getDisplayConfig(context, "t1").period);
    assertEquals(4, InitResponseHandler.getConfig(context).adFormatConfigs.get("banner")
        .maxShowCount);
    assertEquals(8080, InitResponseHandler.getProxyConfig(context).port);
    // another tag of the same response
    assertEquals(Arrays.asList(""), new ArrayList<String>(
        InitResponseHandler.getResponse(context, "t2").categories.keySet()));
  }
}
