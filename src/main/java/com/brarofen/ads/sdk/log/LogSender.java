/*
 * Queues log events in memory and posts them to LOG_URL as one JSON batch per flush, with a header
 * merged from the provider's static, session and device params. send builds a record, queues it
 * and, under a REAL_TIME policy, schedules a flush on the single sender thread. A SCHEDULE policy,
 * read once in the constructor, instead runs flush at a fixed delay on that same thread, so
 * flushes scheduled here never overlap. pendingEvents is the only state that callers' threads and
 * the sender thread share, and it is touched only under its own lock.
 */
package com.brarofen.ads.sdk.log;

import android.content.Context;
import android.util.Log;

import com.brarofen.ads.sdk.utils.IoUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Sends log events to the log server in batches, each with the provider's header params.
 *
 * <p>A REAL_TIME policy sends each event once it is taken, after the policy's interval; a SCHEDULE
 * policy sends what is not yet delivered every interval. Events stay queued until the server has
 * taken them, so a failed send is tried again.
 */
public class LogSender implements LogDispatcher {

  private static final String TAG = LogSender.class.getSimpleName();
  static final String LOG_URL = "http://adslist.example/network/v2/log";

  public static enum TimePolicy {
    REAL_TIME, SCHEDULE
  }

  public static class SenderPolicyModel {
    public final TimePolicy timePolicy;
    public final long interval;

    public SenderPolicyModel(TimePolicy timePolicy, long interval) {
      this.timePolicy = timePolicy;
      this.interval = interval;
    }
  }

  private final Context context;
  private final LogHeaderProvider headerProvider;
  /**
   * Records that are still waiting for a 2xx answer. Guarded by its own monitor, because send runs
   * on callers' threads and flush runs on the sender thread.
   */
  private final List<JSONObject> pendingEvents = new ArrayList<JSONObject>();
  /**
   * One thread runs every scheduled flush in order. It is a daemon thread, so queued or scheduled
   * flushes do not keep the JVM alive.
   */
  private final ScheduledExecutorService executor =
      Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
          Thread thread = new Thread(runnable, "ads-log-sender");
          thread.setDaemon(true);
          return thread;
        }
      });
  /**
   * One task instance serves both the fixed-delay schedule and every real-time schedule.
   */
  private final Runnable flushTask = new Runnable() {
    @Override
    public void run() {
      flush();
    }
  };

  LogSender(Context context, LogHeaderProvider headerProvider) {
    this.context = context;
    this.headerProvider = headerProvider;
    // The schedule policy is read only here, so a later change in the provider does not affect
    // this sender. interval is in ms and 0 or less starts no periodic flush. For example, SCHEDULE
    // with 30000 flushes 30 s after construction and then 30 s after each flush ends.
    SenderPolicyModel schedule = headerProvider.getSchedulePolicy();
    if (schedule.timePolicy == TimePolicy.SCHEDULE && schedule.interval > 0) {
      executor.scheduleWithFixedDelay(flushTask, schedule.interval, schedule.interval,
          TimeUnit.MILLISECONDS);
    }
  }

  @Override
  public void send(String event, Map<String, String> params) {
    JSONObject record = new JSONObject();
    try {
      record.put("event", event);
      // The time the event was queued, not the time it is sent.
      record.put("time", System.currentTimeMillis());
      record.put("params", new JSONObject(params));
    } catch (JSONException e) {
      Log.w(TAG, "Bad log event " + event, e);
      // A record that cannot be built is dropped and never queued.
      return;
    }
    synchronized (pendingEvents) {
      pendingEvents.add(record);
    }
    // Read on every send, unlike the schedule policy. Each REAL_TIME send schedules its own flush,
    // so a burst of 3 events gives 3 flushes. The first to run sends everything queued so far; the
    // later ones send whatever is still queued or return at the empty check.
    SenderPolicyModel realTime = headerProvider.getRealTimePolicy();
    if (realTime.timePolicy == TimePolicy.REAL_TIME) {
      executor.schedule(flushTask, realTime.interval, TimeUnit.MILLISECONDS);
    }
  }

  /**
   * Sends the queued events as one batch and drops them once the server took them.
   */
  void flush() {
    List<JSONObject> batch;
    // The batch is copied under the lock and the request runs outside it, so send is never blocked
    // by network time.
    synchronized (pendingEvents) {
      if (pendingEvents.isEmpty()) {
        return;
      }
      batch = new ArrayList<JSONObject>(pendingEvents);
    }
    HttpURLConnection connection = null;
    try {
      // Later putAll calls win, so a device param replaces a session or static param with the same
      // key.
      Map<String, String> header = new HashMap<String, String>();
      header.putAll(headerProvider.getStaticParams(context));
      header.putAll(headerProvider.getSessionParams(context));
      header.putAll(headerProvider.getDeviceParams(context));
      JSONObject body = new JSONObject();
      body.put("name", headerProvider.getName());
      body.put("header", new JSONObject(header));
      body.put("events", new JSONArray(batch));

      connection = (HttpURLConnection) new URL(LOG_URL).openConnection();
      // 10 s for each of connect and read. A timeout arrives as an IOException, so the batch stays
      // queued.
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(10000);
      connection.setDoOutput(true);
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      // The body is written first; getResponseCode then completes the request and reads the
      // status.
      IoUtils.writeText(body.toString(), connection.getOutputStream());
      int code = connection.getResponseCode();
      // Integer division: 204 / 100 = 2 drops the batch, while 302 or 500 keeps it for the next
      // flush.
      if (code / 100 == 2) {
        synchronized (pendingEvents) {
          // removeAll matches the very record objects copied into batch, because JSONObject keeps
          // Object's identity equals. Events queued while the request was running therefore stay
          // queued.
          pendingEvents.removeAll(batch);
        }
      } else {
        Log.w(TAG, "Log server answered " + code + ", keeping " + batch.size() + " events");
      }
    } catch (IOException e) {
      Log.w(TAG, "Log not sent, keeping " + batch.size() + " events: " + e);
    } catch (JSONException e) {
      // Building the body failed; the events stay queued.
      Log.w(TAG, "Log not sent", e);
    } finally {
      if (connection != null) {
        // In finally, so the connection is released on success, on an error status and on an
        // exception alike.
        connection.disconnect();
      }
    }
  }
}
