/*
 * Holds the arguments of Ads.init and, while holding commonInitGuard, runs an InitRunner under
 * initGuard, so the steps run only when neither guard is already taken.
 */
package com.brarofen.ads.sdk;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

final class InitTask extends Ads.RunOnce {

  final Context context;
  final String appKey;
  final String channel;

  InitTask(AtomicBoolean running, Context context, String appKey, String channel) {
    super(running);
    this.context = context;
    this.appKey = appKey;
    this.channel = channel;
  }

  @Override
  protected void doRun() throws Exception {
    new InitRunner(this, Ads.initGuard).run();
  }
}
