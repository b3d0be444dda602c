package com.brarofen.ads.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;

import com.brarofen.ads.example.Screens;
import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;
import com.android.volley.toolbox.Volley;
import com.brarofen.ads.sdk.download.AppDownloadService;
import com.brarofen.ads.sdk.loader.AppInfo;
import com.brarofen.ads.sdk.loader.Fetcher;
import com.brarofen.ads.sdk.utils.ConfigPrefs;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import standin.AdServerStandIn;

/** Test helper: the stand-in ad server, started once, and the SDK initialised against it. */
public final class StandIn {

  public static final String APP_ID = "test-app-id";
  public static final String SECRET = "test-secret-key";
  public static final String TAG = "0123456789abcdef0123456789abcdef";

  /**
   * Static, so one server serves every test that runs in the same JVM; it is only read or set
   * inside the synchronized server().
   */
  private static AdServerStandIn server;

  /**
   * Creates and starts the server on the first call and returns the same instance afterwards, so
   * tests and waitFor conditions can call it freely.
   */
  public static synchronized AdServerStandIn server() throws Exception {
    if (server == null) {
      server = new AdServerStandIn(SECRET, 80, new File("stubs"), new File("target/standin"));
      server.start();
    }
    return server;
  }

  /**
   * Ads.init against the stand-in, returning once its init config is cached and the init steps
   * have set up SharedData. Robolectric does not create bound services, so the download service
   * is created here for the binding, as the system would.
   */
  public static Context initSdk() throws Exception {
    server();
    final Context context = RuntimeEnvironment.getApplication();
    // Registers the binder of a Robolectric-built AppDownloadService before Ads.init, so a
    // bindService to that component is answered whenever the SDK makes it.
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
        new ComponentName(context, AppDownloadService.class),
        Robolectric.setupService(AppDownloadService.class).onBind(null));
    Ads.init(context, APP_ID, SECRET);
    // Checking only the cached prefs could return before the init steps finish, so the wait also
    // needs both SharedData fields to be non-null.
    Screens.waitFor(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return !TextUtils.isEmpty(ConfigPrefs.getString(context, "ADS_CONFIG"))
            && SharedData.adConfig != null && SharedData.downloadManager != null;
      }
    });
    return context;
  }

  /** A mounted SD card with room to spare, as downloads need. */
  public static void mountStorage() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Gives the external storage directory generous block counts so free-space checks pass;
    // DownloadFailureTest registers small counts after this to make them fail.
    ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
  }

  /** The first page of ads for the format, fetched and parsed by the SDK's own code. */
  public static List<AppInfo> loadApps(Context context, Fetcher.AdFormat format)
      throws Exception {
    final List<AppInfo> apps = new ArrayList<AppInfo>();
    // Each call makes a new request queue. Both callbacks parse the same JSON: resolveCount
    // reports how many apps the page held and onResult collects them. Because the list fills
    // asynchronously, the method returns only once waitFor sees it non-empty, and an empty page
    // never satisfies that wait.
    Fetcher fetcher = new Fetcher(Volley.newRequestQueue(context), new Fetcher.ResultHandler() {
      @Override
      public int resolveCount(String json, int startNumber, int count) {
        return AppInfo.parseApps(json).size();
      }

      @Override
      public void onResult(String json, int startNumber, int count) {
        apps.addAll(AppInfo.parseApps(json));
      }
    });
    fetcher.setContext(context);
    // The context and the format with its tag must be set before loadNext, which requests the
    // first page.
    fetcher.setAdFormat(format, TAG);
    fetcher.loadNext();
    Screens.waitFor(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return !apps.isEmpty();
      }
    });
    return apps;
  }

  /** The live dispatcher threads of all request queues. */
  public static int volleyThreads() {
    int count = 0;
    // Counts across every live thread, not per queue, so the total includes the dispatchers of
    // each queue created in the JVM, such as the one every loadApps call makes.
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (thread instanceof NetworkDispatcher || thread instanceof CacheDispatcher) {
        count++;
      }
    }
    return count;
  }

  /** Builds, starts and shows the activity the SDK last started. */
  @SuppressWarnings("unchecked")
  public static <T extends Activity> T openStarted(Class<T> type) {
    // Pops the next started-activity intent. If nothing was started, getComponent throws
    // NullPointerException; if the SDK started another class, the assertion fails.
    Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(type.getName(), intent.getComponent().getClassName());
    // setup drives the activity through create, start and resume and makes it visible.
    return Robolectric.buildActivity(type, intent).setup().get();
  }

  /**
   * Waits for the stand-in to log an event whose params hold the value; returns the event, with
   * the header of its batch under "header".
   */
  public static JsonObject awaitLogEvent(final String param, final String value)
      throws Exception {
    final AtomicReference<JsonObject> found = new AtomicReference<JsonObject>();
    Screens.waitFor(new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        // Rescans all batches on every poll and stops at the first event whose param, read as a
        // string, equals value.
        for (JsonObject batch : server().logBatches()) {
          for (JsonElement element : batch.getAsJsonArray("events")) {
            // Copies the event before adding the header, so the batch the server recorded is left
            // unchanged.
            JsonObject event = element.getAsJsonObject().deepCopy();
            JsonElement actual = event.getAsJsonObject("params").get(param);
            if (actual != null && value.equals(actual.getAsString())) {
              event.add("header", batch.get("header"));
              found.set(event);
              return true;
            }
          }
        }
        return false;
      }
    });
    return found.get();
  }
}
