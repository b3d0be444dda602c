/*
 * OkHttp callback that ignores both the response and any failure; the shared INSTANCE serves
 * fire-and-forget asynchronous requests.
 */
package com.brarofen.ads.sdk.utils;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class NoOpCallback implements Callback {

  public static final NoOpCallback INSTANCE = new NoOpCallback();

  public void onFailure(Request request, IOException ignored) {
  }

  public void onResponse(Response response) throws IOException {
  }

}
