/*
 * Resolves resource ids by name and type against the host application's package. init must run
 * first: the package name and Resources are read lazily from the stored application context and
 * then cached for later lookups.
 */
package com.brarofen.ads.sdk.utils;

import android.content.Context;
import android.content.res.Resources;

/**
 * Looks up resource ids by name in the application's package.
 */
public class ResourceUtils {

  /**
   * Holds the application context rather than the caller's context, so this static field does not
   * keep an activity alive.
   */
  private static Context appContext;
  private static Resources resources;
  private static String packageName;

  /**
   * Stores the application context used for the lookups.
   * 
   * @param context Any context of the application.
   */
  public static void init(Context context) {
    ResourceUtils.appContext = context.getApplicationContext();
  }

  private static final String getPackageName() {
    if (packageName == null) {
      packageName = appContext.getPackageName();
    }
    return packageName;
  }

  private static final Resources getResources() {
    if (resources == null) {
      resources = appContext.getResources();
    }
    return resources;
  }

  /**
   * Both branches do the same lookup. getIdentifier returns 0 when no resource of that name and
   * type exists, for example a misspelled layout name.
   */
  private static final int getResourceId(String name, String type) {
    if (resources != null) {
      return resources.getIdentifier(name, type, getPackageName());
    }
    return getResources().getIdentifier(name, type, getPackageName());
  }

  public static final int getStringId(String name) {
    return getResourceId(name, "string");
  }

  public static final int getDrawableId(String name) {
    return getResourceId(name, "drawable");
  }

  public static final int getIdId(String name) {
    return getResourceId(name, "id");
  }

  public static final int getLayoutId(String name) {
    return getResourceId(name, "layout");
  }

  public static int getDimenId(String name) {
    return getResourceId(name, "dimen");
  }  
}
