package com.brarofen.ads.sdk.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brarofen.ads.example.Screens;
import com.brarofen.ads.sdk.StandIn;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import standin.AdServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {

  @Test
  public void aCrashIsLoggedWithItsStackThenHandedToThePreviousHandler() throws Exception {
    final AtomicReference<Throwable> handedOn = new AtomicReference<Throwable>();
    Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
      @Override
      public void uncaughtException(Thread thread, Throwable throwable) {
        handedOn.set(throwable);
      }
    });
    Context context = StandIn.initSdk();
    final AdServerStandIn server = StandIn.server();
    server.clearRecords();

    RuntimeException crash = new RuntimeException("boom");
    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

    assertSame(crash, handedOn.get());
    final AtomicReference<JsonObject> logged = new AtomicReference<JsonObject>();
    Screens.waitFor(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        for (JsonObject batch : server.logBatches()) {
          for (JsonElement event : batch.getAsJsonArray("events")) {
            if ("adnetwork.crash".equals(event.getAsJsonObject().get("event").getAsString())) {
              logged.set(batch);
              return true;
            }
          }
        }
        return false;
      }
    });
    JsonObject event = logged.get().getAsJsonArray("events").get(0).getAsJsonObject();
    assertEquals("java.lang.RuntimeException: boom",
        event.getAsJsonObject("params").get("exception").getAsString());
    assertTrue(event.getAsJsonObject("params").get("stack_trace").getAsString()
        .contains("CrashReporterTest"));
    assertEquals(StandIn.APP_ID,
        logged.get().getAsJsonObject("header").get("media_pid").getAsString());
    assertEquals(context.getPackageName(),
        event.getAsJsonObject("params").get("media_pn").getAsString());
  }
}
