/*
 * Public entry point of the ad SDK: it starts ad preloading for a placement, opens the
 * interstitial, app-wall and detail screens by intent, builds banner views and drives
 * initialization. commonInit runs each step in initSteps with the context only. init goes through
 * InitTask and InitRunner to each step's three-argument start, which runs the context-only start
 * first. The AtomicBoolean guards keep runs from overlapping, and each step's flags keep a step
 * that already succeeded from running again.
 */
package com.brarofen.ads.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.squareup.otto.Bus;
import com.brarofen.ads.sdk.activities.AppDetailActivity;
import com.brarofen.ads.sdk.activities.AppWallActivity;
import com.brarofen.ads.sdk.activities.InterstitialActivity;
import com.brarofen.ads.sdk.initsteps.AdConfigStep;
import com.brarofen.ads.sdk.initsteps.DownloadTracker;
import com.brarofen.ads.sdk.initsteps.EventLogStep;
import com.brarofen.ads.sdk.initsteps.InitStepC;
import com.brarofen.ads.sdk.initsteps.InstalledAppStep;
import com.brarofen.ads.sdk.initsteps.SharedDataStep;
import com.brarofen.ads.sdk.models.Ad;
import com.brarofen.ads.sdk.models.AdList;
import com.brarofen.ads.sdk.ui.BannerView;
import com.brarofen.ads.sdk.utils.AdSource;

import java.util.concurrent.atomic.AtomicBoolean;

public class Ads {

  public static void preLoad(String placement, AdFormat format) {
    preLoad(placement, format, 10);
  }

  public static void preLoad(String placement, AdFormat format, int count) {
    // tag stays null except for appwall with an adlist entry that has categories; then it is
    // whichever category key the map's iteration yields first.
    String tag = null;
    if (format == AdFormat.appwall) {
      AdList config = SharedData.adConfig.adlistConfig.get(placement);
      if (config != null) {
        for (String cat : config.categories.keySet()) {
          tag = cat;
          break;
        }
      }
    }
    AdSource source = new AdSource(format, placement, tag);
    source.load(0, count);
  }

  public static enum AdFormat {
    appwall, interstitial, banner, list, detail, confirm
  }

  /**
   * Runs under commonInitGuard; steps whose context start already succeeded are skipped, and the
   * first step that throws stops the loop and propagates.
   */
  public static void commonInit(final Context context) throws Exception {
    new RunOnce(commonInitGuard) {
      protected void doRun() throws Exception {
        Context appContext = context.getApplicationContext();
        for (InitStep step : initSteps) {
          step.start(appContext);
        }
      }
    }.run();
  }

  /**
   * Shares commonInitGuard with commonInit, so while either is running a call to the other returns
   * at once and does nothing; InitTask then also takes initGuard.
   */
  public static void init(Context context, String appKey, String channel) throws Exception {
    new InitTask(commonInitGuard, context, appKey, channel).run();
  }

  /**
   * Without an activity the intent targets the application context and needs
   * FLAG_ACTIVITY_NEW_TASK, which Android requires to start an activity from a non-activity
   * context; startActivity below chooses the same context.
   */
  private static Intent createIntent(Activity activity, Class<? extends Activity> activityClazz) {
    Intent intent;
    if (activity == null) {
      intent = new Intent(SharedData.appContext, activityClazz);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    } else {
      intent = new Intent(activity, activityClazz);
    }
    return intent;
  }

  private static void startActivity(Activity activity, Intent intent) {
    Context context = activity == null ? SharedData.appContext : activity;
    context.startActivity(intent);
  }

  public static void showInterstitial(Activity activity, String placement) {
    Intent intent = createIntent(activity, InterstitialActivity.class);
    intent.putExtra("tag", placement);
    startActivity(activity, intent);
  }

  public static void showAppWall(Activity activity, String placement) {
    Intent intent = createIntent(activity, AppWallActivity.class);
    intent.putExtra("tag", placement);
    startActivity(activity, intent);
  }

  public static void showAppDetail(Activity activity, Ad ad) {
    Intent intent = createIntent(activity, AppDetailActivity.class);
    intent.putExtra("ad", ad);
    startActivity(activity, intent);
  }

  public static View createBannerView(Context context, String placement) {
    return new BannerView(context, placement);
  }

  public static final Bus bus = SharedData.bus;

  static final InitStep[] initSteps = {
      new SharedDataStep(),
      new AdConfigStep(),
      new InstalledAppStep(),
      new DownloadTracker(),
      new EventLogStep(),
      new InitStepC()
  };
  static final AtomicBoolean commonInitGuard = new AtomicBoolean(false);
  static final AtomicBoolean initGuard = new AtomicBoolean(false);

  /**
   * Only stops overlapping runs: compareAndSet admits one caller, and the others return without
   * running or waiting. The finally block clears the flag, so a later call runs doRun again, also
   * after an exception.
   */
  public static abstract class RunOnce {

    protected abstract void doRun() throws Exception;

    private final AtomicBoolean running;

    public RunOnce(AtomicBoolean running) {
      this.running = running;
    }

    public void run() throws Exception {
      if (running.compareAndSet(false, true)) {
        try {
          doRun();
        } finally {
          running.set(false);
        }
      }
    }

  }

  /**
   * Each flag is set before its work and cleared if the work throws, so a failed step is retried
   * on the next call while one that succeeded is skipped; the callers shown reach the flags only
   * inside a RunOnce guard.
   */
  public static abstract class InitStep {

    protected boolean contextStarted = false;
    protected boolean started = false;

    public final void start(Context context, String appKey, String channel) throws Exception {
      if (started) {
        return;
      }
      started = true;
      try {
        start(context);
        onStart(context, appKey, channel);
      } catch (Throwable t) {
        started = false;
        throw t;
      }
    }

    public final void start(Context context) throws Exception {
      if (contextStarted) {
        return;
      }
      contextStarted = true;
      try {
        onStart(context);
      } catch (Throwable t) {
        contextStarted = false;
        throw t;
      }
    }

    protected abstract void onStart(Context context, String appKey, String channel) throws Exception;

    protected abstract void onStart(Context context) throws Exception;

  }

}
