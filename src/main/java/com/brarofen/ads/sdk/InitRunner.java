/*
 * Runs each init step's three-argument start in initSteps order, with the application context and
 * its InitTask's key and channel; the first exception stops the loop and propagates.
 */
package com.brarofen.ads.sdk;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

class InitRunner extends Ads.RunOnce {

  final InitTask owner;

  InitRunner(InitTask owner, AtomicBoolean running) {
    super(running);
    this.owner = owner;
  }

  @Override
  protected void doRun() throws Exception {
    Context context = owner.context.getApplicationContext();
    for (Ads.InitStep step : Ads.initSteps) {
      step.start(context, owner.appKey, owner.channel);
    }
  }
}
