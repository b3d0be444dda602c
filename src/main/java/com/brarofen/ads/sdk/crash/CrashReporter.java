/*
 * An uncaught-exception handler that reports first and delegates second. The constructor captures
 * the default handler installed at that moment. uncaughtException sends an adnetwork.crash event
 * through LogHelper's sender, then passes the exception on. It must therefore be constructed
 * before it is installed as the default, so that it captures the handler it replaces.
 */
package com.brarofen.ads.sdk.crash;

import android.content.Context;
import android.util.Log;

import com.brarofen.ads.sdk.log.LogDispatcher;
import com.brarofen.ads.sdk.log.LogHelper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * The process-wide handler of uncaught exceptions: it sends the crash with its stack trace through
 * the log, then hands the exception on to the handler that was the default before it.
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {

  private final Context context;
  private final Thread.UncaughtExceptionHandler previousHandler;

  public CrashReporter(Context context) {
    // Keeps the application context, so a handler that lives as long as the process holds no
    // activity.
    this.context = context.getApplicationContext();
    this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
  }

  @Override
  public void uncaughtException(Thread thread, Throwable throwable) {
    try {
      LogDispatcher sender = LogHelper.getSender();
      // With no sender yet, the crash is only passed on, not reported.
      if (sender != null) {
        StringWriter stackTrace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stackTrace));
        Map<String, String> params = new HashMap<String, String>();
        params.put("thread", thread.getName());
        params.put("exception", throwable.toString());
        params.put("stack_trace", stackTrace.toString());
        params.put("media_pn", context.getPackageName());
        sender.send("adnetwork.crash", params);
      }
    } catch (Throwable t) {
      Log.w("CrashReporter", "Crash not reported", t);
    }
    if (previousHandler != null) {
      previousHandler.uncaughtException(thread, throwable);
    }
  }
}
