/*
 * Lets a Volley StringRequest carry a fixed params map that is handed back through getParams. The
 * short constructor fills in GET.
 */
package com.brarofen.ads.sdk.utils;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

/**
 * A string request that carries form params; without a method it is a GET, as for impression
 * pings.
 */
public class ParamsStringRequest extends StringRequest {

  private final Map<String, String> params;

  public ParamsStringRequest(String url, Map<String, String> params,
      Response.Listener<String> listener, Response.ErrorListener errorListener) {
    this(Method.GET, url, params, listener, errorListener);
  }

  public ParamsStringRequest(int method, String url, Map<String, String> params,
      Response.Listener<String> listener, Response.ErrorListener errorListener) {
    super(method, url, listener, errorListener);
    this.params = params;
  }

  @Override
  protected Map<String, String> getParams() {
    // Returned as given on every call; the same map object is used for the request's whole life.
    return params;
  }
}
