/*
 * Loads pages of ad app entries for one ad format, tag and category, with a process-wide response
 * cache in front of the network. loadPage first looks up a key built from those fields and the
 * requested range, and on a hit it hands the cached JSON to the ResultHandler. On a miss it
 * collects device and installed-app parameters, encrypts them as JSON with a fresh IV, and posts
 * pid, IV and data through the Volley queue. Only a response with a positive resolveCount advances
 * nextOffset, is delivered to onResult and is stored in the cache. The setters must be called
 * before loading, because the request and the cache key read these fields when they are built.
 */
package com.brarofen.ads.sdk.loader;

import android.content.Context;
import android.net.Uri;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Log;

import com.brarofen.ads.sdk.utils.AESUtil;
import com.brarofen.ads.sdk.utils.ConfigPrefs;
import com.brarofen.ads.sdk.utils.DeviceHardwareInfoRunnable;
import com.brarofen.ads.sdk.utils.DeviceUtils;
import com.brarofen.ads.sdk.utils.ParamsStringRequest;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Fetcher {

    private static final String TAG = "Fetcher";

    static class ResponseCache {
        /**
         * LruCache counts each entry as 1 unless sizeOf is overridden, so this limits the number
         * of cached responses, not bytes.
         */
        int maxSize = 1024 * 1024;

        LruCache<String, String> lruCache = new LruCache<String, String>(maxSize);

        void putCache(String key, String jsonResult) {
            Log.d(TAG, "Cache result --> key: " + key + " | value: " + jsonResult);
            lruCache.put(key, jsonResult);
        }

        String getCache(String key) {
            String ret = lruCache.get(key);
            Log.d(TAG, "Get Cache --> key: " + key + " | value: " + ret);
            return ret;
        }

        /**
         * Builds the cache key from the ad format, tag, app category and the requested range.
         * @return cache key
         */
        static String buildCacheKey(String adFormatName, String tag, String appCategory, int startNumber, int count) {
            // An empty category becomes "", so null and empty share a key, while a null format or
            // tag is concatenated as "null". Example: appwall, tag t1, no category and range 0/20
            // give appwall_t1__0_20.
            if (TextUtils.isEmpty(appCategory)) {
                appCategory = "";
            }
            return adFormatName + "_" + tag + "_" + appCategory + "_" + startNumber + "_" + count;
        }
    }

    public interface ResultHandler {
        /**
         * Assuming you know how many app entries in one json result.
         * 
         * @return The count of app entry in the json string
         */
        int resolveCount(String jsonResult, final int startNumber, final int count);

        void onResult(String jsonResult, final int startNumber, final int count);
    }

    /**
     * Used when the constructor receives null: any non-empty result counts as a full page, and
     * results are discarded.
     */
    private ResultHandler listener = new ResultHandler() { // default value
        @Override
        public int resolveCount(String jsonResult, int startNumber, int count) {
            if (TextUtils.isEmpty(jsonResult)) {
                return 0;
            }
            return count;
        }

        @Override
        public void onResult(String jsonResult, int startNumber, int count) {
        }
    };

    private final int firstPageSize;
    private final int pageSize;
    private Context context;
    /**
     * Offset just past the last range that produced entries; it stays 0 until the first positive
     * result.
     */
    private int nextOffset;
    private String url;
    private String adFormatName;
    private String tag;
    private String appCategory;
    private RequestQueue requestQueue;
    /**
     * Static, so all Fetcher instances share cached responses.
     */
    private static ResponseCache cache = new ResponseCache();

    /**
     * The default page size of 20 matches the range that hasCache checks.
     */
    public Fetcher(RequestQueue queue, ResultHandler listener) {
        this(20, 20, queue, listener);
    }

    public Fetcher(int firstPageSize, int pageSize, RequestQueue queue, ResultHandler listener) {
        this.firstPageSize = firstPageSize;
        this.pageSize = pageSize;
        if (listener != null) {
            this.listener = listener;
        }
        requestQueue = queue;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setAdFormat(AdFormat adFormat, String tag) {
        this.adFormatName = adFormat.name();
        this.tag = tag;
    }

    public void setAppCategory(String appCategory) {
        this.appCategory = appCategory;
    }

    /**
     * Always starts at 0. Once a page has loaded, the count becomes nextOffset: after the first 20
     * entries it requests (0, 20) again, which the cache can serve.
     */
    public void loadNext() {
        loadPage(0, nextOffset != 0 ? nextOffset : firstPageSize);
    }

    /**
     * Requests from nextOffset, using the first page size before anything has loaded and pageSize
     * afterwards; after the first 20 entries it asks for (20, 20).
     */
    public void reload() {
        int count = (nextOffset == 0 ? firstPageSize : pageSize);
        loadPage(nextOffset, count);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    static public boolean hasCache(AdFormat adFormat, String tag) {
        // Finds only a first page of 20 with no category, so entries cached under other sizes or
        // categories report false.
        return !TextUtils.isEmpty(cache.getCache(ResponseCache.buildCacheKey(adFormat.name(), tag, null, 0, 20)));
    }

    static public enum AdFormat {
        appwall, interstitial, banner, list, detail, confirm;

        private final static String KEY_ADFORMAT = "adformat";

        private final static String ADFORMAT_CONNECTOR = "_";

        private final static String ADFORMAT_CONSTANT = "ignoreAdformat";

        /**
         * Appends the given ad format to an existing adformat value, joined by the connector.
         */
        public static String appendAdFormat(String adformat, AdFormat subAdFormat) {
            if (!TextUtils.isEmpty(adformat)) {
                // Example: "appwall" plus detail gives "appwall_detail"; an empty value gives just
                // "detail".
                adformat += ADFORMAT_CONNECTOR + subAdFormat.name();
            } else {
                adformat = subAdFormat.name();
            }
            return adformat;
        }

        /**
         * Replace the origin adformat with new adformat. According to the <code>adformat</code>, call {@link #appendAdFormat(String, AdFormat)} and replace it in the <code>url</code>.
         * 
         * @param url New url or cached url
         * @param adFormat It could be local or remote adFormat.
         * @return the url with the appended adformat
         */
        public static String tagUrlWithAdFormat(String url, AdFormat adFormat) {
            if (!TextUtils.isEmpty(url)) {
                // A URL without an adformat parameter is returned unchanged.
                String oldAdFormat = Uri.parse(url).buildUpon().build().getQueryParameter(KEY_ADFORMAT);
                if (!TextUtils.isEmpty(oldAdFormat)) {
                    // Only the adformat parameter changes, not the same word in the path.
                    url = url.replace(KEY_ADFORMAT + "=" + oldAdFormat,
                            KEY_ADFORMAT + "=" + appendAdFormat(oldAdFormat, adFormat));
                }
            }
            Log.d(TAG, "New Url appended with AdFormat: " + url);
            return url;
        }

        /**
         * Some urls may be different with the other url only by the settings of adFormat, so we can't compare it by `URL.equals` API.
         * We create a constant adformat, and replace all of the real adformat with this constant, and then compare this pair of url by `equals` API. 
         */
        public static boolean compareUrlIgnoreAdFormat(String url1, String url2) {
            Log.d(TAG, "URL left: " + url1);
            Log.d(TAG, "URL right: " + url2);
            url1 = new String(url1);
            url2 = new String(url2);

            // Example: "?adformat=appwall&x=1" and "?adformat=banner&x=1" both become
            // adformat=ignoreAdformat and compare equal. If either URL is empty the result is
            // false, even when both are empty.
            if (!TextUtils.isEmpty(url1) && !TextUtils.isEmpty(url2)) {
                String adFormat1, adFormat2;
                adFormat1 = Uri.parse(url1).buildUpon().build().getQueryParameter(KEY_ADFORMAT);
                if (!TextUtils.isEmpty(adFormat1)) {
                    url1 = url1.replace(KEY_ADFORMAT + "=" + adFormat1, KEY_ADFORMAT + "=" + ADFORMAT_CONSTANT);
                }
                adFormat2 = Uri.parse(url2).buildUpon().build().getQueryParameter(KEY_ADFORMAT);
                if (!TextUtils.isEmpty(adFormat2)) {
                    url2 = url2.replace(KEY_ADFORMAT + "=" + adFormat2, KEY_ADFORMAT + "=" + ADFORMAT_CONSTANT);
                }

                Log.d(TAG, "After ignoring adFormat......");
                Log.d(TAG, "URL left: " + url1);
                Log.d(TAG, "URL right: " + url2);

                return url1.equals(url2);
            }

            return false;
        }
    }

    static public enum OptionFields {
        TAG(
                "apps.apks.compatible,apps.apks.incompatibleDetail,"
                        + "apps.title,apps.packageName,apps.ad,"
                        + "apps.icons.px256,"
                        + "apps.installedCountStr,apps.apks.downloadUrl.url,"
                        + "apps.apks.bytes,apps.apks.verified,apps.apks.versionName,apps.apks.versionCode,category.alias,category.name,"
                        + "apps.detailParam,apps.imprUrl,apps.apks.md5,apps.editorComment,apps.description,apps.apks.paidType,"
                        + "apps.likesRate,apps.apks.superior,apps.extensionPacks.*,tags.*"),
        /**
         * Reuses TAG's list with category.* in front. TAG is already constructed here because enum
         * constants are initialised in declaration order.
         */
        TAG_WITH_CATEGORY("category.*," + TAG.getOptionFields());

        private final String optionFields;

        private OptionFields(String optionFields) {
            this.optionFields = optionFields;
        }

        public String getOptionFields() {
            return optionFields;
        }
    }

    protected void loadPage(final int startNum, final int count) {
        // read cache
        String key = ResponseCache.buildCacheKey(adFormatName, tag, appCategory, startNum, count);
        String jsonResult = cache.getCache(key);
        if (!TextUtils.isEmpty(jsonResult)) {
            int res = listener.resolveCount(jsonResult, startNum, count);
            // A cache hit never falls back to the network, even when resolveCount reports no
            // entries.
            if (res > 0) {
                nextOffset = startNum + count;
                listener.onResult(jsonResult, startNum, count);
            }
            return;
        }

        //Start a new request
        Map<String, String> params = new HashMap<String, String>();
        params.put("startNum", String.valueOf(startNum));
        params.put("count", String.valueOf(count));
        params = DeviceUtils.addDeviceParams(context, params);

        params = DeviceHardwareInfoRunnable.withInstalledApps(context, params);

        if (!TextUtils.isEmpty(adFormatName)) {
            params.put("adformat", adFormatName);
        }
        // Falls back to the stored current_tag. The field keeps that value, so later requests and
        // cache keys use it as well.
        if (TextUtils.isEmpty(tag)) {
            tag = ConfigPrefs.getString(context, "current_tag");
        }
        params.put("tag", (TextUtils.isEmpty(tag) ? "tag_default" : tag));
        if (!TextUtils.isEmpty(appCategory)) {
            params.put("appCategory", appCategory);
        }

        // pid is read before encryption because it is sent in clear alongside the encrypted
        // payload.
        String pid = params.get("pid");

        // A new IV is made for each request and sent as the IV parameter.
        String iv = AESUtil.getTokenIV();
        String encryptedData;

        try {
            encryptedData = AESUtil.encode(context, iv, new JSONObject(params).toString());
        } catch (Exception e) {
            // If encryption fails, the request still goes out with this placeholder as its data.
            encryptedData = "error data";
            e.printStackTrace();
        }
        // From here on the map holds only pid, IV and data; every other parameter travels inside
        // the encrypted JSON.
        params.clear();
        params.put("pid", pid);
        params.put("IV", iv);
        params.put("data", encryptedData);

        ParamsStringRequest stringRequest = new ParamsStringRequest(Request.Method.POST,
                TextUtils.isEmpty(url) ? "https://adslist.example/network/v2/app/list" : url, params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String jsonResult) {
                        Log.i(TAG, "result JsonString: " + jsonResult);
                        int res = listener.resolveCount(jsonResult, startNum, count);
                        // Only responses with a positive count are cached, so empty responses are
                        // requested again next time. The cache key is rebuilt from the fields as
                        // they are when the response arrives.
                        if (res > 0) {
                            nextOffset = startNum + count;
                            listener.onResult(jsonResult, startNum, count);
                            cache.putCache(ResponseCache.buildCacheKey(adFormatName, tag, appCategory, startNum, count), jsonResult);
                        }
                    }
                },
                null);
        requestQueue.add(stringRequest);
    }
}
