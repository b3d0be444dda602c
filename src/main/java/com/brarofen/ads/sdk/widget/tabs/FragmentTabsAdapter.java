/*
 * Supplies ViewPager pages as fragments built from a list of TabInfo entries, and gives the tab
 * strip each tab's config. instantiateItem creates pages lazily through getOrCreateFragment, which
 * adds them to a shared pending transaction. destroyItem saves the fragment's instance state by
 * position and removes the fragment in that same transaction. finishUpdate then commits the
 * transaction and runs it. Active fragments and saved states are both keyed by page position, so a
 * page recreated at a position gets its last saved state back, and saveState/restoreState carry
 * both maps through a Bundle.
 */
package com.brarofen.ads.sdk.widget.tabs;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FragmentTabsAdapter extends PagerAdapter implements PagerSlidingTabStrip.TabConfigProvider {

  private static final String TAG = FragmentTabsAdapter.class.getSimpleName();
  /**
   * The order of this list defines page positions; the count, titles, tab configs and fragment
   * classes are all read from it by index.
   */
  private final List<TabInfo> tabInfos = new ArrayList<TabInfo>();
  private final FragmentManager fragmentManager;
  private final Context context;
  /**
   * Opened lazily by getOrCreateFragment or destroyItem, shared by every page change in one pager
   * update, then committed and reset to null by finishUpdate.
   */
  private FragmentTransaction currentTransaction = null;
  /**
   * Lets instantiateItem return the fragment already attached at a position instead of adding a
   * duplicate.
   */
  private SparseArray<Fragment> activeFragments = new SparseArray<Fragment>();
  /**
   * Instance state captured when a page is destroyed, reapplied when the same position is created
   * again.
   */
  private SparseArray<Fragment.SavedState> savedStates = new SparseArray<Fragment.SavedState>();
  /**
   * Arguments copied from each TabInfo when its tab is added, keyed by the position it takes.
   */
  private SparseArray<Bundle> fragmentArgs = new SparseArray<Bundle>();
  /**
   * Remembered so the visibility flags change only when the primary page actually changes.
   */
  private Fragment primaryItem;

  public FragmentTabsAdapter(Context context, FragmentManager fm) {
    this.fragmentManager = fm;
    this.context = context;
  }

  public void setTabs(List<TabInfo> tabInfos) {
    // fragmentArgs is not cleared here; addTabs overwrites it from position 0 upward.
    this.tabInfos.clear();
    addTabs(tabInfos);
  }

  public void addTabs(List<TabInfo> tabInfos) {
    if (tabInfos == null) {
      throw new RuntimeException("delegates should not be null for setFragments()");
    }
    // Appended tabs take the positions after the existing ones; with 2 existing and 3 new tabs,
    // args from indexes 0, 1, 2 go to positions 2, 3, 4.
    int startPos = this.tabInfos.size();
    int endPos = startPos + tabInfos.size();
    for (int i = startPos; i < endPos; i++) {
      TabInfo info = tabInfos.get(i - startPos);
      fragmentArgs.put(i, info.getArgs());
    }
    this.tabInfos.addAll(tabInfos);
    notifyDataSetChanged();
  }

  @Override
  public CharSequence getPageTitle(int position) {
    return tabInfos.get(position).getTitle();
  }

  @Override
  public int getCount() {
    return tabInfos.size();
  }

  /** @return true if the given view is the view of the fragment returned from
   * {@link #instantiateItem(ViewGroup, int)}.
   * */
  @Override
  public boolean isViewFromObject(View view, Object o) {
    return ((Fragment) o).getView() == view;
  }

  private Fragment createFragment(int position) {
    // The fragment is built by class name with the args stored for this position, so its class
    // needs the public no-argument constructor that Fragment.instantiate uses.
    Fragment fragment = Fragment.instantiate(context, tabInfos.get(position).getFragmentClass().getName(),
                                             fragmentArgs.get(position));
    return fragment;
  }

  /** Returns the fragment for the position (either the active one or a new
   * instance added in the pending transaction). */
  public Fragment getOrCreateFragment(ViewGroup viewgroup, int position) {
    Fragment fragment = activeFragments.get(position);
    if (fragment != null) {
      return fragment;
    }
    if (currentTransaction == null) {
      currentTransaction = fragmentManager.beginTransaction();
    }
    Fragment instantiateItem = createFragment(position);
    Fragment.SavedState fss = savedStates.get(position);
    // The saved state has to be set before the fragment is added to the manager.
    if (fss != null) {
      instantiateItem.setInitialSavedState(fss);
    }
    // new pages start with menu & user visibility disabled
    instantiateItem.setMenuVisibility(false);
    instantiateItem.setUserVisibleHint(false);
    activeFragments.put(position, instantiateItem);
    // Only queued here; the fragment is attached to the container when finishUpdate commits.
    currentTransaction.add(viewgroup.getId(), instantiateItem);
    return instantiateItem;
  }

  @Override
  public void destroyItem(ViewGroup viewgroup, int position, Object obj) {
    Fragment fragment = (Fragment) obj;
    if (currentTransaction == null) {
      currentTransaction = fragmentManager.beginTransaction();
    }
    // State is taken before removal so a later getOrCreateFragment at this position can restore
    // it.
    savedStates.put(position, fragmentManager.saveFragmentInstanceState(fragment));
    activeFragments.remove(position);
    currentTransaction.remove(fragment);
  }

  /** The current page gets its menu and user visibility back; the page before loses them. */
  @Override
  public void setPrimaryItem(ViewGroup container, int position, Object object) {
    Fragment fragment = (Fragment) object;
    if (fragment != primaryItem) {
      if (primaryItem != null) {
        primaryItem.setMenuVisibility(false);
        primaryItem.setUserVisibleHint(false);
      }
      if (fragment != null) {
        fragment.setMenuVisibility(true);
        fragment.setUserVisibleHint(true);
      }
      primaryItem = fragment;
    }
  }

  @Override
  public void finishUpdate(ViewGroup viewgroup) {
    if (currentTransaction != null) {
      // The commit is allowed after the host has saved its state; executePendingTransactions then
      // runs it at once so the fragment views exist when the pager calls isViewFromObject.
      currentTransaction.commitAllowingStateLoss();
      currentTransaction = null;
      fragmentManager.executePendingTransactions();
    }
  }

  @Override
  public Parcelable saveState() {
    Bundle data = null;
    if (savedStates.size() > 0) {
      data = new Bundle();
      data.putSparseParcelableArray("states", savedStates);
    }
    for (int i = 0; i < activeFragments.size(); i++) {
      Fragment f = activeFragments.get(activeFragments.keyAt(i));
      if (f != null) {
        if (data == null) {
          data = new Bundle();
        }
        // Each active fragment is stored under "f" plus its position, e.g. "f3", which
        // restoreState parses back to 3.
        String key = "f" + activeFragments.keyAt(i);
        fragmentManager.putFragment(data, key, f);
      }
    }
    // Null when there are neither saved states nor active fragments.
    return data;
  }

  @Override
  public void restoreState(Parcelable parcelable, ClassLoader parcelableLoader) {
    if (parcelable == null) {
      return;
    }
    Bundle b = (Bundle) parcelable;
    // The class loader is needed to unparcel the saved fragment states.
    b.setClassLoader(parcelableLoader);
    SparseArray<Fragment.SavedState> states = b.getSparseParcelableArray("states");
    savedStates.clear();
    activeFragments.clear();
    if (states != null) {
      savedStates = states;
    }
    for (String key : b.keySet()) {
      // Only fragment entries start with "f"; the "states" key does not.
      if (key.startsWith("f")) {
        int index = Integer.parseInt(key.substring(1));
        Fragment f = fragmentManager.getFragment(b, key);
        if (f != null) {
          // Restored fragments keep menus hidden until setPrimaryItem picks the current page.
          f.setMenuVisibility(false);
          activeFragments.put(index, f);
        }
      }
    }
  }

  @Override
  public PagerSlidingTabStrip.TabConfig getTabConfig(int position) {
    // Gives null for an empty list or an out-of-range position instead of throwing.
    if (tabInfos == null || tabInfos.isEmpty()) {
      return null;
    }
    if (position >= 0 && position < tabInfos.size()) {
      return tabInfos.get(position).getTabConfig();
    }
    return null;
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    return getOrCreateFragment(container, position);
  }
}
