/*
 * Drives the example app end to end in one test. It starts AdServerStandIn, wires the bound
 * download service by hand, then presses each host button. After each press it waits, through
 * Screens.waitFor, until the screen that opened has text. Activities started by the SDK are taken
 * from the shadow application's queue of started intents, so each press that starts one must be
 * followed by openStartedActivity. At the end, the server's recorded requests and impressions are
 * printed, along with its log events counted by name and ad parameters.
 */
package com.brarofen.ads.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.brarofen.ads.sdk.download.AppDownloadService;
import com.brarofen.ads.sdk.utils.ConfigPrefs;
import com.brarofen.ads.sdk.utils.ResourceUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import standin.AdServerStandIn;

/**
 * Starts the example host app under Robolectric against the stand-in ad server, presses each of
 * its buttons, opens the screen the SDK starts, lets the network answer, and prints what each
 * screen shows and what reached the stand-in. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void run() throws Exception {
    // Uses the same secret that the host passes to Ads.init.
    AdServerStandIn server = new AdServerStandIn(ExampleActivity.SECRET, 80, new File("stubs"),
        new File("target/standin"));
    server.start();
    try {
      // Robolectric does not create bound services: the download service is created for the
      // binding here, as the system would
      shadowOf(app).setComponentNameAndServiceForBindService(
          new ComponentName(app, AppDownloadService.class),
          Robolectric.setupService(AppDownloadService.class).onBind(null));
      // setup() runs onCreate, which calls Ads.init. The wait below holds until the init config is
      // cached under ADS_CONFIG, so later screens have their config.
      final Activity host = Robolectric.buildActivity(ExampleActivity.class).setup().get();
      Screens.waitFor(new Callable<Boolean>() {
        @Override
        public Boolean call() {
          // TextUtils.isEmpty is true for both a missing and an empty value, either of which means
          // the init answer is not stored yet.
          return !TextUtils.isEmpty(ConfigPrefs.getString(app, "ADS_CONFIG"));
        }
      });
      print("Example host app", host);

      press(host, "App wall");
      final Activity wall = openStartedActivity();
      Screens.waitFor(new Callable<Boolean>() {
        @Override
        public Boolean call() {
          // More than one child means rows have been laid out; the first row is clicked next, so
          // it must exist.
          return list(wall).getChildCount() > 1;
        }
      });
      print("App wall", wall);

      ListView list = list(wall);
      // Clicks position 0 with id 0, as a tap on the first app would. The detail page is then
      // awaited in the same wall activity.
      list.performItemClick(list.getChildAt(0), 0, 0);
      awaitText(wall, "app_detail_app_title");
      print("Detail page (first app of the wall)", wall);

      press(host, "Interstitial");
      Activity interstitial = openStartedActivity();
      awaitText(interstitial, "app_widget_title");
      print("Interstitial, full screen", interstitial);

      // This press starts no activity: the widget lands in the host's own container, so the host's
      // window is read.
      press(host, "Interstitial widget");
      awaitText(host, "app_widget_title");
      print("Example host app with the interstitial widget", host);

      press(host, "Banner");
      awaitText(host, "banner_ad_title");
      print("Example host app with the banner", host);

      // One last second lets the pings of the final screen reach the server before its records are
      // read.
      settle(1000);
      System.out.println("== What reached the stand-in ==");
      for (Map<String, String> request : server.listRequests()) {
        System.out.println("  " + request.get("path") + " adformat=" + request.get("adformat")
            + " appCategory=" + request.get("appCategory") + " startNum="
            + request.get("startNum") + " count=" + request.get("count"));
      }
      for (String impression : server.impressions()) {
        System.out.println("  impression " + impression);
      }
      Map<String, Integer> events = new TreeMap<String, Integer>();
      for (JsonObject batch : server.logBatches()) {
        for (JsonElement event : batch.getAsJsonArray("events")) {
          JsonObject params = event.getAsJsonObject().getAsJsonObject("params");
          // Example: an event named e with params ad_action=download and no ad_type gives the key
          // "e ad_action=download". Equal keys are counted together, and the TreeMap prints them
          // sorted by key.
          String key = event.getAsJsonObject().get("event").getAsString()
              + (params.has("ad_action") ? " ad_action=" + params.get("ad_action").getAsString()
                  : "")
              + (params.has("ad_type") ? " ad_type=" + params.get("ad_type").getAsString() : "");
          events.put(key, events.containsKey(key) ? events.get(key) + 1 : 1);
        }
      }
      for (Map.Entry<String, Integer> event : events.entrySet()) {
        System.out.println("  log " + event.getKey() + " x" + event.getValue());
      }
    } finally {
      // Stops the server even when a wait times out, so its port is released after every run.
      server.stop();
    }
  }

  private void press(Activity host, String text) {
    // Only touchable views are searched, and the first Button whose text equals the label is
    // clicked. A missing label fails the run.
    for (View view : host.getWindow().getDecorView().getTouchables()) {
      if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
        view.performClick();
        return;
      }
    }
    throw new AssertionError("No button " + text);
  }

  private Activity openStartedActivity() {
    // Takes the oldest started intent not yet consumed. With none pending, intent is null and
    // getComponent throws.
    Intent intent = shadowOf(app).getNextStartedActivity();
    try {
      // Builds the named activity with the very intent it was started with, so it sees the same
      // extras; setup drives it to the resumed state.
      return Robolectric.buildActivity(
          Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
          .setup().get();
    } catch (ClassNotFoundException e) {
      throw new AssertionError(e);
    }
  }

  private static ListView list(Activity activity) {
    return (ListView) activity.findViewById(ResourceUtils.getIdId("wdj_apps_list"));
  }

  private static void awaitText(final Activity activity, final String id) throws Exception {
    Screens.waitFor(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        TextView view = (TextView) activity.findViewById(ResourceUtils.getIdId(id));
        // A view counts only once it exists, is shown along with all its ancestors, and has text.
        // A view that exists but is still empty keeps the wait going.
        return view != null && view.isShown() && view.getText().length() > 0;
      }
    });
  }

  private static void print(String screen, Activity activity) throws Exception {
    // lets the images and impression pings of the screen go through
    settle(300);
    System.out.println("== " + screen + " ==");
    for (String text : Screens.visibleTexts(activity.getWindow().getDecorView())) {
      System.out.println("  " + text.replace('\n', ' '));
    }
  }

  /** Lets the main looper and the network run for a while. */
  private static void settle(final long millis) throws Exception {
    Screens.waitFor(new Callable<Boolean>() {
      // The end time is fixed once, when this Callable is created for a settle call, not at each
      // check.
      long until = System.currentTimeMillis() + millis;

      @Override
      public Boolean call() {
        // Stays false until millis have passed, so waitFor keeps running the looper until then.
        // millis must stay under the ten seconds that waitFor allows.
        return System.currentTimeMillis() > until;
      }
    });
  }
}
