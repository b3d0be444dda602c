/*
 * Checks end to end that events given to the dispatcher from LogSenderFactory arrive as JSON
 * batches at the server from StandIn.server(). A batch can arrive at once or, when the first post
 * finds the server down, through the scheduled resend. Each test builds a Provider that fixes the
 * batch name, the header maps and the two send policies, then polls the server's recorded batches
 * through awaitBatch. The server object is shared between tests, so each clears its records before
 * the batch it waits for can arrive.
 */
package com.brarofen.ads.sdk.log;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.brarofen.ads.example.Screens;
import com.brarofen.ads.sdk.StandIn;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.AdServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class LogSenderTest {

  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void aRealTimeEventReachesTheServerWithTheHeaderParams() throws Exception {
    final AdServerStandIn server = StandIn.server();
    server.clearRecords();
    // The one-hour schedule interval keeps the scheduled path out of this test, so the batch can
    // only come from the real-time send with interval 0.
    LogDispatcher sender = LogSenderFactory.create(context,
        new Provider(LogSender.TimePolicy.REAL_TIME, 0, 3600000));
    sender.send("test.event", Collections.singletonMap("k", "v"));

    JsonObject batch = awaitBatch(server);
    // The batch name comes from Provider.getName(), and the header carries the device and session
    // maps; the static map is not checked here.
    assertEquals("testlog", batch.get("name").getAsString());
    assertEquals("dev", batch.getAsJsonObject("header").get("device").getAsString());
    assertEquals("sess", batch.getAsJsonObject("header").get("session").getAsString());
    JsonObject event = batch.getAsJsonArray("events").get(0).getAsJsonObject();
    assertEquals("test.event", event.get("event").getAsString());
    assertEquals("v", event.getAsJsonObject("params").get("k").getAsString());
  }

  @Test
  public void anEventTheServerMissedIsSentAgainOnSchedule() throws Exception {
    final AdServerStandIn server = StandIn.server();
    server.stop();
    try {
      LogDispatcher sender = LogSenderFactory.create(context,
          new Provider(LogSender.TimePolicy.REAL_TIME, 0, 300));
      sender.send("missed.event", new HashMap<String, String>());
      // Gives the real-time attempt time to reach the stopped server, so the batch seen later has
      // to come from the scheduled resend.
      Thread.sleep(200);
    } finally {
      // Records are cleared before the restart, so any batch recorded afterwards was sent with the
      // server back up.
      server.clearRecords();
      server.start();
    }
    JsonObject batch = awaitBatch(server);
    assertEquals("missed.event",
        batch.getAsJsonArray("events").get(0).getAsJsonObject().get("event").getAsString());
  }

  /**
   * Polls through Screens.waitFor until at least one batch is recorded, then returns the first;
   * logBatches() returns a copy, so the list read here does not change under later posts.
   */
  private static JsonObject awaitBatch(final AdServerStandIn server) throws Exception {
    Screens.waitFor(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return !server.logBatches().isEmpty();
      }
    });
    List<JsonObject> batches = server.logBatches();
    return batches.get(0);
  }

  private static class Provider implements LogHeaderProvider {
    final LogSender.TimePolicy realTime;
    final long realTimeInterval;
    final long scheduleInterval;

    Provider(LogSender.TimePolicy realTime, long realTimeInterval, long scheduleInterval) {
      this.realTime = realTime;
      this.realTimeInterval = realTimeInterval;
      this.scheduleInterval = scheduleInterval;
    }

    @Override public String getName() {
      return "testlog";
    }

    @Override public Map<String, String> getStaticParams(Context context) {
      return Collections.singletonMap("static", "st");
    }

    @Override public Map<String, String> getSessionParams(Context context) {
      return Collections.singletonMap("session", "sess");
    }

    @Override public Map<String, String> getDeviceParams(Context context) {
      return Collections.singletonMap("device", "dev");
    }

    /**
     * The real-time policy takes the TimePolicy given to the constructor, while getSchedulePolicy
     * always answers SCHEDULE with its own interval.
     */
    @Override public LogSender.SenderPolicyModel getRealTimePolicy() {
      return new LogSender.SenderPolicyModel(realTime, realTimeInterval);
    }

    @Override public LogSender.SenderPolicyModel getSchedulePolicy() {
      return new LogSender.SenderPolicyModel(LogSender.TimePolicy.SCHEDULE, scheduleInterval);
    }
  }
}
