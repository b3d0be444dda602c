/*
 * Supplies a sender's name, three groups of header parameters each read with a context, and two
 * send policies: one for events as they are taken and one for repeated sends.
 */
package com.brarofen.ads.sdk.log;

import android.content.Context;

import java.util.Map;

/**
 * What a log sender puts in the header of each batch it sends, and when it sends.
 */
public interface LogHeaderProvider {

  String getName();

  Map<String, String> getStaticParams(Context context);

  Map<String, String> getSessionParams(Context context);

  Map<String, String> getDeviceParams(Context context);

  /** When an event is sent once it is taken. */
  LogSender.SenderPolicyModel getRealTimePolicy();

  /** How often the events not yet delivered are sent again. */
  LogSender.SenderPolicyModel getSchedulePolicy();
}
