/*
 * Builds a tabbed pager with one AppListFragment per category from the init response for the "tag"
 * argument, and shows a count badge on each tab. createTabItems fills three parallel lists indexed
 * by tab position: category keys, how many times each tab has been selected, and the tab views.
 * Child list fragments register their adapters here by category. When a tab is selected again
 * after its first selection, its tracked indexes are cleared, its badge hidden and its adapter
 * refreshed. The selected position is saved with the instance state and restored without
 * animation.
 */
package com.brarofen.ads.sdk.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brarofen.ads.sdk.config.InitResponseHandler;
import com.brarofen.ads.sdk.utils.RecentAppTracker;
import com.brarofen.ads.sdk.utils.ResourceUtils;
import com.brarofen.ads.sdk.widget.tabs.FragmentTabsAdapter;
import com.brarofen.ads.sdk.widget.tabs.PagerSlidingTabStrip;
import com.brarofen.ads.sdk.widget.tabs.TabInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TabsFragment extends Fragment {

  private View rootView;
  private PagerSlidingTabStrip tabStrip;

  private ViewPager viewPager;
  private FragmentTabsAdapter pagerAdapter;

  private String tag;
  private int selectedIndex;
  private String selectedCategory;
  /**
   * categoryNames, tabCounts and tabItems must keep the same size and order as the pager's tabs,
   * since onPageSelected reads all three by position.
   */
  private List<String> categoryNames = new ArrayList<String>();
  private List<Integer> tabCounts = new ArrayList<Integer>();
  private List<TabItem> tabItems = new ArrayList<>();

  /**
   * Filled by AppListFragment.onCreateView, so a category has an entry only once its list view has
   * been created.
   */
  private Map<String, BaseAdapter> adaptersByCategory = new HashMap<>();

  public TabsFragment() {

  }

  public void registerAdapter(String category, BaseAdapter adapter) {
    adaptersByCategory.put(category, adapter);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Arguments are read without a null check, so this fragment must be created with a bundle.
    tag = getArguments().getString("tag");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(getLayoutResId(), container, false);
    return rootView;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    tabStrip = (PagerSlidingTabStrip) rootView.findViewById(ResourceUtils.getIdId("tabs"));
    viewPager = (ViewPager) rootView.findViewById(ResourceUtils.getIdId("pager"));

    pagerAdapter = new FragmentTabsAdapter(getActivity(), getChildFragmentManager());
    pagerAdapter.setTabs(createTabItems());
    viewPager.setAdapter(pagerAdapter);

    selectedIndex = getDefaultPosition();

    // The listener is attached after setCurrentItem, so the default page is announced by calling
    // onPageSelected directly. This sets its badge and counts its first selection.
    viewPager.setCurrentItem(getDefaultPosition());
    tabStrip.setViewPager(viewPager);
    tabStrip.setOnPageChangeListener(pageChangeListener);
    pageChangeListener.onPageSelected(getDefaultPosition());
  }

  private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

    @Override
    public void onPageSelected(int position) {
      // Number of earlier selections of this tab; 0 on its first selection.
      int countOfAdShown = tabCounts.get(position);

      selectedCategory = categoryNames.get(position);
      TabItem tabItem = tabItems.get(position);
      // The badge first shows the tracker's shown count for this category.
      tabItem.setCount(RecentAppTracker.getShownCount(selectedCategory));

      // The count is checked before it is incremented for this selection
      if(countOfAdShown++ > 0) {
        RecentAppTracker.clearIndexes(selectedCategory);
        tabStrip.notifyDataSetChanged();

        //Refresh list
        adaptersByCategory.get(selectedCategory).notifyDataSetChanged();

        tabItem.setCount(0);
      }

      // Replaces the entry in place, keeping it aligned with the other two lists.
      tabCounts.remove(position);
      tabCounts.add(position, countOfAdShown);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

  };

  protected List<TabInfo> createTabItems() {
    List<TabInfo> tabs = new ArrayList<TabInfo>();

    // Tabs follow the categories map's iteration order; each key becomes the category passed to an
    // AppListFragment and each value becomes the tab title.
    Iterator<Map.Entry<String, String>> i =
        InitResponseHandler.getResponse(getActivity(), tag).categories.entrySet().iterator();
    // Clearing first keeps the parallel lists matched to the tabs if this runs again.
    categoryNames.clear();
    tabCounts.clear();
    tabItems.clear();

    while (i.hasNext()) {
      Map.Entry<String, String> categoryEntry = i.next();

      // key: category name
      String key = categoryEntry.getKey();

      //Bundle
      Bundle bundle = new Bundle();
      bundle.putString("category", key);

      //TabItem
      TabItem tabItem = new TabItem(categoryEntry.getValue(), RecentAppTracker.getShownCount(key));
      tabs.add(new TabInfo(AppListFragment.class, bundle, tabItem));

      categoryNames.add(key);
      // Every tab starts with no recorded selections.
      tabCounts.add(0);
      tabItems.add(tabItem);
    }
    return tabs;
  }

  protected int getLayoutResId() {
    return ResourceUtils.getLayoutId("wdj_tab_fragment");
  }

  /**
   * Used for the initial selection and as the reported position before the pager exists;
   * subclasses can override it.
   */
  protected int getDefaultPosition() {
    return 0;
  }

  /**
   * args is not used; the page switches without smooth scrolling.
   */
  public void selectTab(int index, Bundle args) {
    viewPager.setCurrentItem(index, false);
  }

  public int getCurrentPosition() {
    return viewPager != null ? viewPager.getCurrentItem() : getDefaultPosition();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    outState.putInt("last_selected_item_pos", getCurrentPosition());
    super.onSaveInstanceState(outState);
  }


  @Override
  public void onViewStateRestored(Bundle savedInstanceState) {
    if (savedInstanceState != null) {
      // -1 marks a missing value, leaving the default tab selected.
      int lastIndex =
          savedInstanceState.getInt("last_selected_item_pos", -1);
      if (lastIndex != -1) {
        selectTab(lastIndex, savedInstanceState);
      }
    }
    super.onViewStateRestored(savedInstanceState);
  }

  /**
   * A tab view with a title and a count badge. The view is inflated once and re-bound on each call
   * to getTabView().
   */
  static class TabItem extends PagerSlidingTabStrip.BaseTabConfig {

    private CharSequence title;
    private TextView titleView;
    private TextView countView;
    private int count;

    private View rootView;

    public TabItem(CharSequence title, int count) {
      this.title = title;
      this.count = count;
    }

    /**
     * If the view isn't inflated yet, the count is only stored, and getTabView() applies it later. A
     * count of zero or less hides the badge.
     */
    public void setCount(int number){
      this.count = number;
      if(countView != null) {
        if(number > 0){
          countView.setVisibility(View.VISIBLE);
          countView.setText(String.valueOf(number));
        }else{
          countView.setVisibility(View.GONE);
        }
      }
    }

    @Override
    public View getTabView(Context context, final int position, final ViewPager pager) {
      if (rootView == null) {
        rootView =
            LayoutInflater.from(context).inflate(ResourceUtils.getLayoutId("wdj_ad_tab_view"), null);
        titleView = (TextView) rootView.findViewById(ResourceUtils.getIdId("title_view"));
        countView = (TextView) rootView.findViewById(ResourceUtils.getIdId("number_view"));
      }

      titleView.setText(title);
      if(count > 0){
        countView.setVisibility(View.VISIBLE);
        countView.setText(String.valueOf(count));
      }else{
        countView.setVisibility(View.GONE);
      }
      // The listener is set again on each call, so a click uses the position and pager from the
      // latest call.
      rootView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          pager.setCurrentItem(position);
        }
      });
      return rootView;
    }

  }

}
