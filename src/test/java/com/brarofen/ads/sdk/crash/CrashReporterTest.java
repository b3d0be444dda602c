package com.brarofen.ads.sdk.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brarofen.ads.sdk.StandIn;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {

  @Test
  public void aCrashIsLoggedWithItsStackThenHandedToThePreviousHandler() throws Exception {
    final AtomicReference<Throwable> handedOn = new AtomicReference<Throwable>();
    // Set before initSdk so that the SDK's handler finds this one as the previous handler to hand
    // crashes on to.
    Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
      @Override
      public void uncaughtException(Thread thread, Throwable throwable) {
        handedOn.set(throwable);
      }
    });
    Context context = StandIn.initSdk();
    // Clears the shared server's records from earlier tests, so awaitLogEvent can only match this
    // crash.
    StandIn.server().clearRecords();

    RuntimeException crash = new RuntimeException("boom");
    // Invokes the handler that is now the default, the SDK's, directly, instead of letting a
    // thread actually die.
    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

    assertSame(crash, handedOn.get());
    JsonObject event = StandIn.awaitLogEvent("exception", "java.lang.RuntimeException: boom");
    assertEquals("adnetwork.crash", event.get("event").getAsString());
    // The exception is created in this method, so its stack trace must contain a frame of this
    // test class.
    assertTrue(event.getAsJsonObject("params").get("stack_trace").getAsString()
        .contains("CrashReporterTest"));
    assertEquals(StandIn.APP_ID, event.getAsJsonObject("header").get("media_pid").getAsString());
    assertEquals(context.getPackageName(),
        event.getAsJsonObject("params").get("media_pn").getAsString());
  }
}
