/*
 * Splits SharedData's start over the two init phases: setup needs only the context, while initSdk
 * also takes the app key and channel.
 */
package com.brarofen.ads.sdk.initsteps;

import android.content.Context;

import com.brarofen.ads.sdk.Ads;
import com.brarofen.ads.sdk.SharedData;

/**
 * Sets up SharedData: its context-only part first, then the part that needs the app key and binds
 * the download service.
 */
public class SharedDataStep extends Ads.InitStep {

  @Override
  protected void onStart(Context context) throws Exception {
    SharedData.setup(context);
  }

  @Override
  protected void onStart(Context context, String appKey, String channel) throws Exception {
    SharedData.initSdk(context, appKey, channel);
  }
}
