/*
 * Process-wide static state for the SDK: JSON parser, event bus, HTTP client with its executor,
 * image loader, history database, cached ad config, device parameters and the bound download
 * manager. The static initializer builds what needs no context. setup must then run with a Context
 * to fill the context-dependent fields, each once, and initSdk uses those fields to add the HTTP
 * cache and bind the download service. Both methods synchronize on the class, so they never
 * interleave.
 */
package com.brarofen.ads.sdk;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.StatFs;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.gson.Gson;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.Dispatcher;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;
import com.brarofen.ads.sdk.download.AppDownloadService;
import com.brarofen.ads.sdk.legacy.util.LegacyMediaUtil;
import com.brarofen.ads.sdk.utils.DeviceUtils;
import com.brarofen.ads.sdk.udid.UDIDUtil;
import com.brarofen.ads.sdk.models.AdConfig;
import com.brarofen.ads.sdk.models.AdInitResponse;

import java.io.File;
import java.net.CookieHandler;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@TargetApi(Build.VERSION_CODES.FROYO)
public class SharedData {

  public static final Gson gson;
  public static final Bus bus;
  public static final OkHttpClient httpClient;
  /**
   * Three core threads and an unbounded queue: extra tasks wait instead of adding threads, so at
   * most three asynchronous calls of httpClient run at once, and the 30 s keep-alive never applies
   * because core threads do not time out by default.
   */
  private static final ThreadPoolExecutor downloadExecutor = new ThreadPoolExecutor(3, 3, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

  public static IAppDownloadManager downloadManager;

  public static final Map<String, String> commonParams;
  public static final Map<String, String> extraParams;
  public static AdConfig adConfig;

  public static String appKey;
  public static String channel;

  /**
   * Relies on setup having set appContext and mainHandler. It must not run on the main thread: the
   * bind is posted there and connection callbacks arrive there, so a blocked main thread leaves
   * only AppDownloadService's static to end the wait.
   */
  public static synchronized void initSdk(Context context, String appKey, String channel) throws Exception {
    SharedData.appKey = appKey;
    SharedData.channel = channel;

    try {
      // A RuntimeException while adding the 10 MB cache is only logged, and init goes on without
      // it.
      httpClient.setCache(new Cache(new File(appContext.getExternalCacheDir(), "wdj_http"), 10 * 1024 * 1024));
    } catch (RuntimeException e) {
      Log.e("SharedData", "set cache failed", e);
    }
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        Intent intent = new Intent(appContext, AppDownloadService.class);
        boolean bound = appContext.bindService(intent, new ServiceConnection() {
          @Override
          public void onServiceConnected(ComponentName name, IBinder service) {
            downloadManager = IAppDownloadManager.Stub.asInterface(service);
          }

          @Override
          public void onServiceDisconnected(ComponentName name) {
            downloadManager = null;
          }
        }, Context.BIND_AUTO_CREATE);
        Log.d("SharedData", "bind result : " + bound);
      }
    });
    // Polls every 500 ms for up to 5 s of uptime until the service connection or
    // AppDownloadService's own static supplies a manager; an interrupted sleep is ignored and
    // polling continues.
    long endAt = SystemClock.uptimeMillis() + 5000;
    while (downloadManager == null && AppDownloadService.downloadManager == null && SystemClock.uptimeMillis() < endAt) {
      try {
        Thread.sleep(500);
      } catch (InterruptedException e) {
      }
    }
    // The bound manager wins, the static from AppDownloadService is the fallback, and with neither
    // the whole init fails.
    if (downloadManager == null) {
      if (AppDownloadService.downloadManager != null) {
        downloadManager = AppDownloadService.downloadManager;
      } else {
        throw new Exception("bind download service failed");
      }
    }
    downloadManager.setAppKey(appKey);
  }

  /**
   * Each field is created only while unset, so repeated calls change nothing already set, and the
   * first context passed decides appContext.
   */
  public static synchronized void setup(Context context) {
    if (appContext == null) {
      appContext = context.getApplicationContext();
    }
    if (prefs == null) {
      // ConfigPrefs' file, where InitResponseHandler caches the init config under ADS_CONFIG
      prefs = context.getSharedPreferences("wdj_ads_config", Context.MODE_PRIVATE);
    }
    if (mainHandler == null) {
      mainHandler = new Handler(Looper.getMainLooper());
    }
    if (picasso == null) {
      // The image loader gets a clone of the shared client with 3 s timeouts instead of the 10 s
      // ones set in the static initializer.
      OkHttpClient client = httpClient.clone();
      client.setConnectTimeout(3, TimeUnit.SECONDS);
      client.setReadTimeout(3, TimeUnit.SECONDS);
      client.setWriteTimeout(3, TimeUnit.SECONDS);
      picasso = new Picasso.Builder(appContext).downloader(new OkHttpDownloader(client)).build();
    }
    if (database == null) {
      database = new HistoryDbHelper(appContext, "wdj.db", 1);
    }
    if (extraParams.isEmpty()) {
    }
    // A config saved by an earlier run is restored only when none is loaded yet and the stored
    // string is non-empty; it is parsed as a whole AdInitResponse, of which only adConfig is kept.
    if (adConfig == null) {
      String adsConfigJson = prefs.getString(SpKey.ADS_CONFIG.name(), null);
      if (!TextUtils.isEmpty(adsConfigJson)) {
        adConfig = gson.fromJson(adsConfigJson, AdInitResponse.class).adConfig;
      }
    }
    if (commonParams.isEmpty()) {
      commonParams.put("adsdk_version", "1.6.8");
      commonParams.put("imei", DeviceUtils.getImei(appContext));
      commonParams.put("mac", DeviceUtils.getMacAddress(appContext));
      commonParams.put("udid", UDIDUtil.getUdid(appContext));
      commonParams.put("media_pn", appContext.getPackageName());
      commonParams.put("media_md5", LegacyMediaUtil.getMediaMd5(appContext));
      commonParams.put("brand", Build.BRAND);
      commonParams.put("rom", Build.DISPLAY);
      commonParams.put("android_version", Build.VERSION.SDK);
      commonParams.put("android_version_name", Build.VERSION.RELEASE);
      // root is "1" only when /system/bin/su exists as a regular file.
      commonParams.put("root", new File("/system/bin/su").isFile() ? "1" : "0");
      if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
        commonParams.put("sdcard", "1");
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // The long cast makes the product 64-bit: 4,000,000 blocks of 4096 bytes is
        // 16,384,000,000, beyond the int maximum of 2,147,483,647.
        commonParams.put("sdcard_space", Long.toString(stat.getBlockCount() * (long) stat.getBlockSize()));
        commonParams.put("sdcard_free_space", Long.toString(stat.getAvailableBlocks() * (long) stat.getBlockSize()));
        commonParams.put("storage_path", "1");
      } else {
        commonParams.put("sdcard", "0");
        commonParams.put("storage_path", "0");
      }
      StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
      commonParams.put("ram_space", Long.toString(stat.getBlockCount() * (long) stat.getBlockSize()));
      commonParams.put("ram_free_space", Long.toString(stat.getAvailableBlocks() * (long) stat.getBlockSize()));

      DisplayMetrics dm = appContext.getResources().getDisplayMetrics();
      commonParams.put("resolution", String.format("%d*%d", dm.widthPixels, dm.heightPixels));

      Log.d("SharedData", gson.toJson(commonParams));
    }
  }

  /**
   * Fixed when the class is initialized, so it keeps one value for as long as the class stays
   * loaded in the process.
   */
  public static final String sessionId = "ads_" + System.currentTimeMillis();

  static {
    gson = new Gson();
    bus = new Bus(ThreadEnforcer.ANY, "wdj_ads_bus");
    httpClient = new OkHttpClient();
    httpClient.setCookieHandler(CookieHandler.getDefault());
    httpClient.setFollowRedirects(true);
    httpClient.setFollowSslRedirects(true);
    // downloadExecutor is already set here because its initializer comes before this block in
    // textual order.
    httpClient.setDispatcher(new Dispatcher(downloadExecutor));
    httpClient.setConnectTimeout(10, TimeUnit.SECONDS);
    httpClient.setReadTimeout(10, TimeUnit.SECONDS);
    httpClient.setWriteTimeout(10, TimeUnit.SECONDS);
    commonParams = new HashMap<String, String>();
    extraParams = new HashMap<String, String>();

  }

  /**
   * These start null until setup fills them; downloadDir is resolved once, at class
   * initialization.
   */
  public static Context appContext;
  public static SharedPreferences prefs;
  public static Handler mainHandler;
  public static Picasso picasso;
  public static HistoryDbHelper database;
  public static File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
}
