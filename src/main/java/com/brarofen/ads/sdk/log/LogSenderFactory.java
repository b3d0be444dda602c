/*
 * Builds the LogSender with the application context, so the sender holds no Activity.
 */
package com.brarofen.ads.sdk.log;

import android.content.Context;

public class LogSenderFactory {

  public static LogDispatcher create(Context context, LogHeaderProvider headerProvider) {
    return new LogSender(context.getApplicationContext(), headerProvider);
  }
}
