/*
 * A single method: takes an event name with string parameters, as CrashReporter's call does.
 */
package com.brarofen.ads.sdk.log;

import java.util.Map;

/**
 * Takes log events for the log server.
 */
public interface LogDispatcher {

  void send(String event, Map<String, String> params);
}
