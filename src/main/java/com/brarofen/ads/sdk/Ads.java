/*
 * Static entry points that set up the SDK and then load and show ads. init checks its arguments
 * and stores the credentials in ConfigPrefs. It then prepares shared helpers and starts two
 * background threads, one for the init steps and one for hardware collection. The show methods
 * validate the tag where they take one, record it under current_tag, and then either start
 * AppWallActivity or AppWidgetContainerActivity or build a view in place. Init steps sit in a
 * fixed array and run behind a RunOnce guard plus per-step started flags, so a failed step is
 * retried on a later run while a finished one is skipped.
 */
package com.brarofen.ads.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.brarofen.ads.sdk.config.InitResponseHandler;
import com.brarofen.ads.sdk.crash.CrashReporter;
import com.brarofen.ads.sdk.initsteps.AdConfigStep;
import com.brarofen.ads.sdk.initsteps.DownloadTracker;
import com.brarofen.ads.sdk.initsteps.EventLogStep;
import com.brarofen.ads.sdk.initsteps.InstalledAppStep;
import com.brarofen.ads.sdk.initsteps.SharedDataStep;
import com.brarofen.ads.sdk.loader.AppInfo;
import com.brarofen.ads.sdk.loader.Fetcher;
import com.brarofen.ads.sdk.log.LogHelper;
import com.brarofen.ads.sdk.models.Ad;
import com.brarofen.ads.sdk.models.AdList;
import com.brarofen.ads.sdk.utils.AdSource;
import com.brarofen.ads.sdk.utils.ConfigPrefs;
import com.brarofen.ads.sdk.utils.DeviceHardwareInfoRunnable;
import com.brarofen.ads.sdk.utils.RecentAppTracker;
import com.brarofen.ads.sdk.utils.SdkContext;
import com.android.volley.RequestQueue;
import com.brarofen.ads.sdk.widget.AdBanner;
import com.brarofen.ads.sdk.widget.AppWidget;
import com.squareup.otto.Bus;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 公用型号，提供获取及展示广告的静态常量及方法
 * 
 */
public class Ads {
  /**
   * Prefix of the IllegalArgumentException message from checkTag; the rejected tag is appended, so
   * a null tag gives a message ending in null.
   */
  private static final String EXCEPTION_INVALID_ADS_TAG =
      "Invalid Ads-TAG! ";

  private static final String EXCETPION_MESSAGE_CONTEXT_NOT_ACTVITY =
      "The param Context should be Activity when it shows as Widget!";

  /**
   * 展示方式，可以展示全屏模块，也可以通过挂件方式展示。
   */
  public static enum ShowMode {
    FULL_SCREEN, WIDGET
  }

  /**
   * 初始化配置信息。开发者在调用SDK其它API前，必须先初始化SDK
   * 
   * @param context Context对象
   * @param appId AppId，提供给开发者的Key
   * @param secretKey Secret Key，提供给开放者的密钥
   * @throws Exception
   */
  public static void init(Context context, String appId, String secretKey) throws Exception {
    // Checked before any side effect, so a rejected call leaves the crash handler and the stored
    // credentials untouched.
    if (context == null || TextUtils.isEmpty(appId) || TextUtils.isEmpty(secretKey)) {
      throw new Exception("Init params should not be null!");
    }

    // Replaces the process-wide default handler for every thread on each init call, including any
    // handler the host app installed earlier.
    Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(context));

    // put appId, secretKey
    ConfigPrefs.putString(context, "appId", appId);
    ConfigPrefs.putString(context, "secretKey", secretKey);

    // 在后台线程中收集硬件信息
    final DeviceHardwareInfoRunnable deviceHardwareInfo = new DeviceHardwareInfoRunnable(context);

    SdkContext.init( context.getApplicationContext());

    // 初始化日志
    LogHelper.init(context);

    // The init config is requested now and cached for the screens that read it.
    InitResponseHandler.requestConfig(context.getApplicationContext());

    // The init steps wait for the download service to bind, which the main thread delivers, so
    // they run off the calling thread.
    final InitTask initTask = new InitTask(commonInitGuard, context, appId, secretKey);
    // Failures inside the task are logged and not rethrown, so init returns before the steps
    // finish and never reports their errors to the caller.
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          initTask.run();
        } catch (Exception e) {
          Log.w("Ads", "Init steps failed; the next init tries again", e);
        }
      }
    }).start();

    // Hardware collection gets its own thread, started after the init thread, and the two are not
    // ordered against each other.
    new Thread(deviceHardwareInfo).start();
  }

  /**
   * 预先加载应用数据到内存中。
   * 
   * @param context 应用上下文
   * @param adFormat {@link Fetcher.AdFormat}
   * @param tag 分组识别码
   */
  public static void preLoad(Context context, Fetcher.AdFormat adFormat, String tag) {
    // Forwards with no country code and no listener.
    preLoad(context, adFormat, tag, null, null);
  }

  /**
   * 预先加载应用数据到内存中。
   * 
   * @param context 应用上下文
   * @param adFormat {@link Fetcher.AdFormat}
   * @param countryCode2 国家代码
   * @param tag 分组识别码
   */
  public static void preLoad(Context context, Fetcher.AdFormat adFormat, String countryCode2, String tag) {
    // This overload takes the country code before the tag, while the five-argument form takes the
    // tag first, so the two are swapped here.
    preLoad(context, adFormat, tag, countryCode2, null);
  }

  /**
   * 预先加载应用数据到内存中。
   * 
   * @param context 应用上下文
   * @param adFormat {@link Fetcher.AdFormat}
   * @param tag 分组识别码
   * @param countryCode2 国家代码
   */
  public static void preLoad(final Context context, Fetcher.AdFormat adFormat,
      final String tag, String countryCode2, final AdListener listener) {
    // All preload calls share the SDK's one request queue.
    RequestQueue requestQueue = SdkContext.getRequestQueue(context);
    // The handler keeps the parsed list between its two callbacks: resolveCount parses and stores
    // it, and onResult passes that stored list on, so onResult sees null if resolveCount has not
    // run on this handler.
    Fetcher fetcher = new Fetcher(requestQueue, new Fetcher.ResultHandler() {
      List<AppInfo> appInfos;

      @Override
      public int resolveCount(String result, int start, int baseCount) {
        appInfos = AppInfo.parseApps(result);
        // A null parse counts as zero results; three parsed apps return 3.
        return appInfos == null ? 0 : appInfos.size();
      }

      @Override
      public void onResult(String result, int resultCount, int baseCount) {
        RecentAppTracker.refreshLastApps(context, tag, appInfos);
        // The listener is optional; with null only the tracker is refreshed.
        if (listener != null) {
          listener.onAdLoaded();
        }
      }
    });
    // Context, format and category must be set before loadNext starts the request.
    fetcher.setContext(context);
    fetcher.setAdFormat(adFormat, countryCode2);
    fetcher.setAppCategory(tag);
    fetcher.loadNext();
  }

  /**
   * 获得挂件应更新的数量。
   */
  public static int getUpdateAdCount() {
    return getUpdateAdCount("");
  }

  /**
   * 按栏目获得挂件应更新的数量。
   * 
   * @param tag 栏目识别码
   */
  public static int getUpdateAdCount(String tag) {
    return RecentAppTracker.getShownCount(tag);
  }

  /**
   * 判断特定广告是否已经加载进本地。
   * 
   * @return 如果已加载返回<code>true</code>。反之返回<code>false</code>。
   */
  public static boolean isLoaded(Fetcher.AdFormat format, String countryCode) {
    // Reports only whether Fetcher already holds a cache for this format and country; nothing is
    // loaded here.
    if (Fetcher.hasCache(format, countryCode)) {
      return true;
    }
    return false;
  }

  /**
   * 展示{@link AppWallActivity} Activity。
   * 
   * @param context 此参数可以为任何Context形式，如<code>Activity</code>等
   */
  @Deprecated
  public static void showAppWall(Context context) {
    // Without a tag the wall opens with one tab for all categories.
    Intent intent = new Intent(context, AppWallActivity.class);
    // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, so
    // application or service contexts open it in a new task.
    if (!(context instanceof Activity)) {
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    context.startActivity(intent);
  }

  /**
   * 展示{@link AppWallActivity} Activity。
   * 
   * @param context 此参数可以为任何Context形式，如<code>Activity</code>等
   * @param tag 应用分组识别码，长度为32。
   */
  public static void showAppWall(Context context, String tag) {
    // Validated before current_tag is written, so a bad tag throws and leaves the stored tag as it
    // was.
    checkTag(tag);
    ConfigPrefs.putString(context, "current_tag", tag);

    Intent intent = new Intent();
    if (!(context instanceof Activity) && !(context instanceof FragmentActivity)) {
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    // AppWallActivity passes this extra to its TabsFragment when its intent opens no detail or
    // confirm screen.
    intent.putExtra("tag", tag);
    intent.setClass(context, AppWallActivity.class);

    context.startActivity(intent);

  }

  /**
   * 按特定方式展示广告。
   * 
   * @param context 如果是{@link ShowMode#WIDGET}模式，上下文必须是<code>Activity</code>的实例。
   * @param rootView 指定位置的布局容器
   * @param tag 应用分组识别码，长度为32。
   * @param showMode {@link ShowMode}
   * @return 如果是{@link ShowMode#WIDGET}模式，返回AppWidget，否则返回null
   * @throws IllegalArgumentException
   */
  public static AppWidget showAppWidget(Context context, ViewGroup rootView, String tag,
      ShowMode showMode) {
    return Ads.showAppWidget(context, rootView, tag, showMode, null);
  }

  /**
   * @param onCloseWidgetClickListener 点击广告栏操作，仅在{@link ShowMode#WIDGET}模式时有效
   */
  public static AppWidget showAppWidget(Context context, ViewGroup rootView, String tag,
      ShowMode showMode, View.OnClickListener onCloseWidgetClickListener) {
    checkTag(tag);
    ConfigPrefs.putString(context, "current_tag", tag);
    // Any other mode, null included, takes the full-screen branch.
    if (ShowMode.WIDGET == showMode) {
      if (!(context instanceof Activity)) {
        throw new IllegalArgumentException(EXCETPION_MESSAGE_CONTEXT_NOT_ACTVITY);
      }
      // Only the widget branch uses the close listener and returns a value.
      return AppWidget.newInstance(context, rootView, onCloseWidgetClickListener);
    } else {
      Intent intent = new Intent();
      if (!(context instanceof Activity)) {
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      }
      // The container gets no action, so it shows its interstitial widget rather than a confirm
      // fragment.
      intent.setClass(context, AppWidgetContainerActivity.class);

      context.startActivity(intent);
    }
    return null;
  }

  /**
   * 按栏目展示Banner样式的广告
   * 
   * @param context 上下文
   * @param bannerContainer Banner容器
   * @param tag 栏目分类
   */
  public static AdBanner showBannerAd(Context context, ViewGroup bannerContainer, String tag) {
    checkTag(tag);
    ConfigPrefs.putString(context, "current_tag", tag);
    // The banner is built with the tag, attached to the given container and returned to the
    // caller.
    AdBanner bannerAd = new AdBanner(context, tag);
    bannerAd.show(bannerContainer);
    return bannerAd;
  }

  public static void preLoad(String placement, AdFormat format) {
    // Defaults to a count of 10.
    preLoad(placement, format, 10);
  }

  public static void preLoad(String placement, AdFormat format, int count) {
    String tag = null;
    // Only the app wall derives a tag: the first key the placement's categories map yields, in
    // that map's own iteration order. A missing config or an empty map leaves the tag null, as it
    // is for every other format.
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

  /**
   * Separate from Fetcher.AdFormat, which the tag-based preLoad and isLoaded use; this one drives
   * AdSource.
   */
  public static enum AdFormat {
    appwall, interstitial, banner, list, detail, confirm
  }

  /**
   * Runs each step's context phase with the application context, in array order. A step that
   * throws stops the loop, and the exception reaches the caller; that step and the ones after it
   * run on the next call.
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
   * With no activity the application context is used, and that context needs
   * FLAG_ACTIVITY_NEW_TASK to start an activity.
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
    // Picks the same context that createIntent chose, so the NEW_TASK flag and the launching
    // context agree.
    Context context = activity == null ? SharedData.appContext : activity;
    context.startActivity(intent);
  }

  public static void showInterstitial(Activity activity, String placement) {
    // No action is set, so AppWidgetContainerActivity shows its interstitial widget.
    Intent intent = createIntent(activity, AppWidgetContainerActivity.class);
    intent.putExtra("tag", placement);
    // The interstitial reads its tag from current_tag.
    ConfigPrefs.putString(activity == null ? SharedData.appContext : activity, "current_tag",
        placement);
    startActivity(activity, intent);
  }

  public static void showAppDetail(Activity activity, Ad ad) {
    Intent intent = createIntent(activity, AppWallActivity.class);
    // This action and the data_appInfo extra are what AppWallActivity.handleIntent looks for to
    // open the detail fragment; ad must not be null.
    intent.setAction("show_ads_detail");
    intent.putExtra("data_appInfo", ad.toAppInfo());
    startActivity(activity, intent);
  }

  public static View createBannerView(Context context, String placement) {
    // No container is passed here; the view that show returns is handed to the caller to place.
    return new AdBanner(context, placement).show(null);
  }

  /**
   * Read once when Ads is initialized, so it keeps the bus that SharedData held at that moment.
   */
  public static final Bus bus = SharedData.bus;

  /**
   * commonInit runs these in this order. Each instance lives for the whole process, so its started
   * flags persist across calls.
   */
  static final InitStep[] initSteps = {
      new SharedDataStep(),
      new AdConfigStep(),
      new InstalledAppStep(),
      new DownloadTracker(),
      new EventLogStep()
  };
  /**
   * Also handed to the InitTask started by init; commonInit's RunOnce holds it while its loop
   * runs.
   */
  static final AtomicBoolean commonInitGuard = new AtomicBoolean(false);
  static final AtomicBoolean initGuard = new AtomicBoolean(false);

  /**
   * Guards against overlapping runs only. A call made while the flag is set does nothing, and the
   * flag is cleared once doRun returns or throws, so a later call runs again.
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
          // Cleared in finally, so a throwing doRun does not leave the guard stuck, and the
          // exception still reaches the caller.
          running.set(false);
        }
      }
    }

  }

  /**
   * A step with two phases, each behind its own flag. start(context) runs the context phase until
   * it succeeds once. The three-argument start runs the context phase first and then the keyed
   * phase.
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
        // If the keyed phase throws, started is reset but contextStarted stays true. A retry then
        // skips the context phase and reruns only onStart with the key and channel.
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
        // Reset so that the next start call retries the context phase.
        contextStarted = false;
        throw t;
      }
    }

    protected abstract void onStart(Context context, String appKey, String channel) throws Exception;

    protected abstract void onStart(Context context) throws Exception;

  }

  // ////////////////////////////////////////////////////////////////////////////////
  // private methods

  private static void checkTag(String tag) {
    // A 31-character tag or an empty one throws; exactly 32 characters passes, whatever the
    // characters are.
    if (TextUtils.isEmpty(tag) || tag.length() != 32) {
      throw new IllegalArgumentException(EXCEPTION_INVALID_ADS_TAG + tag);
    }
  }

}
