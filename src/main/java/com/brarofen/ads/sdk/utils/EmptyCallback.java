/*
 * An OkHttp callback whose two methods do nothing, shared through INSTANCE, for requests whose
 * outcome is not needed.
 */
package com.brarofen.ads.sdk.utils;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class EmptyCallback implements Callback {

  public static final EmptyCallback INSTANCE = new EmptyCallback();
  
  @Override
  public void onFailure(Request request, IOException e) {
  }

  @Override
  public void onResponse(Response response) throws IOException {
  }

}
