/*
 * Logs an ad "touch" event when the user first presses any view inside an ad. attach stores the ad
 * id, the type ordinal and the package name as tags on a view and on each descendant it has at
 * call time, and gives them all one listener. onTouch reads those tags back on ACTION_DOWN, builds
 * a map describing the touched view, and passes it to LogHelper. attach must run before any touch,
 * because onTouch unboxes the type tag.
 */
package com.brarofen.ads.sdk.widget;

import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;

import com.brarofen.ads.sdk.loader.AppInfo;
import com.brarofen.ads.sdk.log.LogHelper;
import com.brarofen.ads.sdk.log.LogHelper.AdAction;
import com.brarofen.ads.sdk.log.LogHelper.AdType;
import com.brarofen.ads.sdk.utils.ResourceUtils;

import java.util.HashMap;
import java.util.Map;

public class AdTouchListener implements OnTouchListener {

    private static final String TAG = AdTouchListener.class.getSimpleName();

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            String adId = (String) v.getTag(ResourceUtils
                    .getIdId("tag_key_ad_id"));
            // The type is stored as an ordinal and mapped back through values(), so attach must
            // have set this tag first.
            AdType adType = AdType.values()[(Integer) v.getTag(
                    ResourceUtils.getIdId("tag_key_ad_type"))];
            String packageName = (String) v.getTag(ResourceUtils
                    .getIdId("tag_key_ad_package"));

            AppInfo appInfo = null;
            // Without a package name, LogHelper receives a null AppInfo.
            if (!TextUtils.isEmpty(packageName)) {
                appInfo = new AppInfo();
                appInfo.packageName = packageName;
            }
            Map<String, String> eventInfo = buildEventInfo(v, event);
            eventInfo.put("ad_id", adId);
            LogHelper.logAdEvent(v.getContext(), appInfo, adType,
                    null, AdAction.touchEvent, eventInfo);
        }
        // Returning false leaves the event unconsumed, so the view's own click and scroll handling
        // still runs.
        return false;
    }

    // Tags the view and all its descendants with the ad data and sets the listener on each.
    public static void attach(View view, OnTouchListener listener,
                              AdType adType, String packageName, String adId) {
        // A null listener is replaced once at the top call and passed down the recursion, so the
        // whole tree shares one instance.
        if (listener == null) {
            listener = new AdTouchListener();
        }
        view.setTag(ResourceUtils.getIdId("tag_key_ad_id"), adId);
        view.setTag(ResourceUtils.getIdId("tag_key_ad_type"), adType.ordinal());
        view.setTag(ResourceUtils.getIdId("tag_key_ad_package"), packageName);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int childCount = group.getChildCount();
            for (int i = 0; i < childCount; i++) {
                attach(group.getChildAt(i), listener, adType, packageName, adId);
            }
        }
        // Children added to the group later are neither tagged nor given the listener.
        view.setOnTouchListener(listener);
        Log.d(TAG, "Set OnTouchListener for: " + getViewName(view));
    }

    private static String getViewName(View view) {
        String name = "";
        int id = view.getId();
        // Views without an id (NO_ID is -1) fall back to their class name.
        if (id > 0) {
            try {
                name = view.getContext().getResources().getResourceEntryName(id);
            } catch (Resources.NotFoundException e) {
                // an id generated at run time has no resource name
                name = view.getClass().getSimpleName();
            }
        } else {
            name = view.getClass().getSimpleName();
        }
        return name;
    }

    private static Map<String, String> buildEventInfo(View view, MotionEvent event) {
        Map<String, String> eventMap = new HashMap<String, String>();
        eventMap.put("name", getViewName(view));
        // Position is relative to the parent, while coordinates are relative to the view itself.
        // For example, a child at left 10, top 20, touched at its point 5, 6, gives "10 x 20" and
        // "5.0 x 6.0".
        eventMap.put("position", String.valueOf(view.getLeft()) + " x "
                + String.valueOf(view.getTop()));
        eventMap.put("size", String.valueOf(view.getWidth()) + " x "
                + String.valueOf(view.getHeight()));
        eventMap.put("coordinates", String.valueOf(event.getX()) + " x "
                + String.valueOf(event.getY()));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int childCount = group.getChildCount();
            // Only direct children are listed, for example "| title | icon |".
            StringBuilder childViews = new StringBuilder("| ");
            for (int i = 0; i < childCount; i++) {
                childViews.append(getViewName(group.getChildAt(i))).append(" |");
            }
            eventMap.put("childViews", childViews.toString());
        }
        return eventMap;
    }

}
