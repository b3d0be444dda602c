/*
 * Builds the ad list request. The builder collects the paging and filter values; build merges
 * SharedData.commonParams, then SharedData.extraParams, with the request's own fields into a form
 * POST to AD_LIST_URL. build returns an OkHttp Call that has not been run yet, so the caller
 * decides whether to execute or enqueue it.
 */
package com.brarofen.ads.sdk.requests;

import android.content.Context;

import com.brarofen.ads.sdk.Ads;
import com.brarofen.ads.sdk.SharedData;
import com.brarofen.ads.sdk.utils.ConfigPrefs;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;

import java.util.Arrays;
import java.util.Map;

/**
 * Requests to the ad server.
 */
public class AdRequests {

  static final String AD_LIST_URL = "https://adslist.example/network/v2/ads";

  /**
   * The ad list request: a page of ads for a format, placement tag and category. It carries the
   * app id Ads.init stored and the common device params as form params; the answer is an
   * AdListResponse.
   */
  public static class AdRequestBuilder {

    private final Context context;
    /**
     * start and count are sent as 0 when their setters are not called.
     */
    private int start;
    private int count;
    /**
     * Required: build calls format.name() with no null check.
     */
    private Ads.AdFormat format;
    private String tag;
    private String category;

    public AdRequestBuilder(Context context) {
      this.context = context;
    }

    public AdRequestBuilder setStart(int start) {
      this.start = start;
      return this;
    }

    public AdRequestBuilder setCount(int count) {
      this.count = count;
      return this;
    }

    public AdRequestBuilder setFormat(Ads.AdFormat format) {
      this.format = format;
      return this;
    }

    public AdRequestBuilder setTag(String tag) {
      this.tag = tag;
      return this;
    }

    public AdRequestBuilder setCategory(String category) {
      this.category = category;
      return this;
    }

    public Call build() {
      FormEncodingBuilder form = new FormEncodingBuilder();
      // Common params go first, then extra params. FormEncodingBuilder.add appends pairs, so a key
      // present in both maps is sent twice, not overwritten.
      for (Map<String, String> params : Arrays.asList(SharedData.commonParams,
          SharedData.extraParams)) {
        for (Map.Entry<String, String> param : params.entrySet()) {
          // Null values are skipped, because a form pair needs a value.
          if (param.getValue() != null) {
            form.add(param.getKey(), param.getValue());
          }
        }
      }
      form.add("pid", ConfigPrefs.getString(context, "appId"));
      form.add("startNum", String.valueOf(start));
      form.add("count", String.valueOf(count));
      // The constant's name is the wire value, so renaming a constant changes what is sent.
      form.add("adformat", format.name());
      // Tag and category are sent only when set; without them the request is not filtered by them.
      if (tag != null) {
        form.add("tag", tag);
      }
      if (category != null) {
        form.add("appCategory", category);
      }
      // Only the Call is created here; nothing is sent until the caller runs it.
      return SharedData.httpClient.newCall(
          new Request.Builder().url(AD_LIST_URL).post(form.build()).build());
    }
  }
}
