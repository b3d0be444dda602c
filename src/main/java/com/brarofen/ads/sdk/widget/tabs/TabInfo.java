/*
 * Holds what the adapter needs for one tab: the fragment class it instantiates, that fragment's
 * arguments, the title and the tab strip config.
 */
package com.brarofen.ads.sdk.widget.tabs;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class TabInfo {
  private Class<? extends Fragment> fragmentClass;
  /**
   * Copied into the adapter's per-position argument map when the tab is added.
   */
  private Bundle args;
  private CharSequence title;
  private PagerSlidingTabStrip.TabConfig tabConfig;

  public TabInfo(Class<? extends Fragment> fragmentClass, Bundle args,
      PagerSlidingTabStrip.TabConfig tabConfig) {
    this.fragmentClass = fragmentClass;
    this.args = args;
    this.tabConfig = tabConfig;
  }

  public PagerSlidingTabStrip.TabConfig getTabConfig() {
    return tabConfig;
  }

  public Class<? extends Fragment> getFragmentClass() {
    return fragmentClass;
  }

  public Bundle getArgs() {
    return args;
  }

  public CharSequence getTitle() {
    return title;
  }
}
