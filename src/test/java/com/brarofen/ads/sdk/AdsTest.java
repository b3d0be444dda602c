/*
 * Robolectric tests of the Ads entry points: init storing its credentials and fetching the init
 * config, argument checks in init and in the screens, and preLoad's list request and caching.
 * StandIn.initSdk gives an initialized SDK, and StandIn.server gives the server whose recorded
 * requests are read. Loading completes off the test thread, so results are awaited with
 * Screens.waitFor.
 */
package com.brarofen.ads.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.brarofen.ads.example.Screens;
import com.brarofen.ads.sdk.config.InitResponseHandler;
import com.brarofen.ads.sdk.crash.CrashReporter;
import com.brarofen.ads.sdk.loader.Fetcher;
import com.brarofen.ads.sdk.utils.ConfigPrefs;
import com.brarofen.ads.sdk.utils.SdkContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.AdServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

  @Test
  public void initStoresCredentialsAndFetchesTheInitConfig() throws Exception {
    Context context = StandIn.initSdk();

    assertEquals(StandIn.APP_ID, ConfigPrefs.getString(context, "appId"));
    assertEquals(StandIn.SECRET, ConfigPrefs.getString(context, "secretKey"));
    // init installs CrashReporter as the default handler for uncaught exceptions.
    assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReporter);
    // The stored context must be the application context, not the one passed in.
    assertSame(context.getApplicationContext(), SdkContext.getContext());
    // The categories must come back in the same order as in the init config, not just the same
    // set.
    assertEquals(Arrays.asList("game", "tool"), new ArrayList<String>(
        InitResponseHandler.getResponse(context, StandIn.TAG).categories.keySet()));
    // The display period configured for StandIn.TAG.
    assertEquals(4000, InitResponseHandler.getDisplayConfig(context, StandIn.TAG).period);
    assertEquals(AdServerStandIn.HOST, InitResponseHandler.getProxyConfig(context).host);
  }

  @Test
  public void initRejectsEmptyArgumentsBeforeAnySideEffect() {
    Context context = RuntimeEnvironment.getApplication();
    Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
    // An empty app id and a null secret must both fail, with the same message.
    for (String[] args : new String[][] {{"", StandIn.SECRET}, {StandIn.APP_ID, null}}) {
      try {
        Ads.init(context, args[0], args[1]);
        fail("accepted " + Arrays.toString(args));
      } catch (Exception expected) {
        assertEquals("Init params should not be null!", expected.getMessage());
      }
    }
    // The crash handler is unchanged and no app id is stored, which shows the checks run before
    // any side effect.
    assertSame(before, Thread.getDefaultUncaughtExceptionHandler());
    assertEquals("", ConfigPrefs.getString(context, "appId"));
  }

  @Test
  public void preLoadFetchesEncryptedAndCachesTheAds() throws Exception {
    Context context = StandIn.initSdk();
    AdServerStandIn server = StandIn.server();
    // Clears earlier records, so listRequests().get(0) is the request made by this preLoad.
    server.clearRecords();
    final AtomicBoolean loaded = new AtomicBoolean();

    Ads.preLoad(context, Fetcher.AdFormat.interstitial, StandIn.TAG, null, new AdListener() {
      @Override
      public void onAdLoaded() {
        loaded.set(true);
      }
    });
    Screens.waitFor(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return loaded.get();
      }
    });

    Map<String, String> request = server.listRequests().get(0);
    assertEquals(StandIn.APP_ID, request.get("pid"));
    assertEquals("interstitial", request.get("adformat"));
    // The call names no count; 20 is the page size the SDK chooses for it.
    assertEquals("20", request.get("count"));
    // Only presence is checked, because the id is random for each install.
    assertNotNull(request.get("udid"));
    assertEquals("true", request.get("secure"));

    // by country code: cached as loaded for it
    assertFalse(Ads.isLoaded(Fetcher.AdFormat.banner, "cn"));
    // No listener here, so completion is observed through isLoaded instead.
    Ads.preLoad(context, Fetcher.AdFormat.banner, "cn", null);
    Screens.waitFor(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return Ads.isLoaded(Fetcher.AdFormat.banner, "cn");
      }
    });
    // by tag: the tag's recent apps are kept
    final Context app = context;
    Ads.preLoad(context, Fetcher.AdFormat.appwall, "game");
    Screens.waitFor(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        // The key is "last_apps" followed by the tag, so every tag keeps its own list.
        return ConfigPrefs.getString(app, "last_appsgame").contains("com.example.puzzlegarden");
      }
    });
  }

  @Test
  public void screensRefuseATagThatIsNot32Characters() {
    Application context = RuntimeEnvironment.getApplication();
    // null, empty and short tags, and StandIn.TAG with one extra character, must all be refused.
    // StandIn.TAG itself is accepted further down.
    for (String tag : new String[] {null, "", "abc", StandIn.TAG + "0"}) {
      try {
        Ads.showAppWall(context, tag);
        fail("accepted " + tag);
      } catch (IllegalArgumentException expected) {
        assertEquals("Invalid Ads-TAG! " + tag, expected.getMessage());
      }
    }
    // The overload without a tag is always allowed.
    Ads.showAppWall(context);
    assertEquals(AppWallActivity.class.getName(),
        shadowOf(context).getNextStartedActivity().getComponent().getClassName());
    Ads.showAppWall(context, StandIn.TAG);
    // getNextStartedActivity hands out started intents in order and consumes them, so this one is
    // the second start.
    Intent started = shadowOf(context).getNextStartedActivity();
    assertEquals(AppWallActivity.class.getName(), started.getComponent().getClassName());
    assertEquals(StandIn.TAG, started.getStringExtra("tag"));
    // NEW_TASK is needed to start an activity from an Application context.
    assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    // The tag is also kept as current_tag.
    assertEquals(StandIn.TAG, ConfigPrefs.getString(context, "current_tag"));
  }
}
