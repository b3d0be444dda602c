/*
 * A single-method callback: an implementation learns only that loading finished, not what was
 * loaded.
 */
package com.brarofen.ads.sdk;

/**
 * Told by {@link Ads#preLoad(android.content.Context, com.brarofen.ads.sdk.loader.Fetcher.AdFormat,
 * String, String, AdListener)} when the ads it asked for have arrived.
 */
public interface AdListener {

  void onAdLoaded();
}
