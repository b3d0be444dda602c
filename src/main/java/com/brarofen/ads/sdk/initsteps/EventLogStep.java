/*
 * At the context-only start, keeps the context and registers itself on SharedData.bus. Each
 * MuceActivityEvent posted after that is logged with this context.
 */
package com.brarofen.ads.sdk.initsteps;

import android.content.Context;

import com.brarofen.ads.sdk.Ads;
import com.brarofen.ads.sdk.SharedData;
import com.brarofen.ads.sdk.events.MuceActivityEvent;
import com.squareup.otto.Subscribe;

/**
 * Carries the events posted on SharedData's bus to the log.
 */
public class EventLogStep extends Ads.InitStep {

  private Context context;

  @Override
  protected void onStart(Context context) throws Exception {
    this.context = context;
    // The context is set before registering, so onActivityEvent never runs with it null.
    SharedData.bus.register(this);
  }

  @Override
  protected void onStart(Context context, String appKey, String channel) throws Exception {
    // the events reach the log from the context-only start on
  }

  @Subscribe
  public void onActivityEvent(MuceActivityEvent event) {
    event.log(context);
  }
}
