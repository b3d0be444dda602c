package com.brarofen.ads.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.brarofen.ads.example.Screens;
import com.brarofen.ads.sdk.utils.ConfigPrefs;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.Callable;

import standin.AdServerStandIn;

/** Test helper: the stand-in ad server, started once, and the SDK initialised against it. */
public final class StandIn {

  public static final String APP_ID = "test-app-id";
  public static final String SECRET = "test-secret-key";
  public static final String TAG = "0123456789abcdef0123456789abcdef";

  private static AdServerStandIn server;

  public static synchronized AdServerStandIn server() throws Exception {
    if (server == null) {
      server = new AdServerStandIn(SECRET, 80, new File("stubs"), new File("target/standin"));
      server.start();
    }
    return server;
  }

  /** Ads.init against the stand-in, returning once its init config is cached. */
  public static Context initSdk() throws Exception {
    server();
    final Context context = RuntimeEnvironment.getApplication();
    Ads.init(context, APP_ID, SECRET);
    Screens.waitFor(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return !TextUtils.isEmpty(ConfigPrefs.getString(context, "init_config"));
      }
    });
    return context;
  }
}
