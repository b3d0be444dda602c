/*
 * Keeps a row of tabs in step with a ViewPager. setViewPager takes the pager's page-change
 * listener slot and builds a tab for each adapter page; selecting a page marks its tab, and
 * callers' own listeners are forwarded through delegatePageListener. A TabConfigProvider adapter
 * supplies tab views itself, otherwise a clickable title is built. The child index in
 * tabsContainer equals the page index, and marking and clicks rely on that.
 */
package com.brarofen.ads.sdk.widget.tabs;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The tab strip above a ViewPager: a tab per page, the selected one marked, a tap on a tab selects
 * its page. A tab shows the view its TabConfig gives, or else the page title.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

  /** Gives the tab of one page its view. */
  public interface TabConfig {
    View getTabView(Context context, int position, ViewPager pager);
  }

  /** A pager adapter that has a TabConfig for each page. */
  public interface TabConfigProvider {
    TabConfig getTabConfig(int position);
  }

  public static abstract class BaseTabConfig implements TabConfig {
    @Override
    public abstract View getTabView(Context context, int position, ViewPager pager);
  }

  /**
   * Holds exactly one child per page, in page order.
   */
  private final LinearLayout tabsContainer;
  private ViewPager pager;
  /**
   * The strip owns the pager's listener slot, so callers register their listener here instead.
   */
  private ViewPager.OnPageChangeListener delegatePageListener;

  private final ViewPager.OnPageChangeListener pageListener =
      new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
          if (delegatePageListener != null) {
            delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
          }
        }

        @Override
        public void onPageSelected(int position) {
          // The tab is marked before the delegate runs, so the delegate sees the new selection.
          markSelected(position);
          if (delegatePageListener != null) {
            delegatePageListener.onPageSelected(position);
          }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
          if (delegatePageListener != null) {
            delegatePageListener.onPageScrollStateChanged(state);
          }
        }
      };

  public PagerSlidingTabStrip(Context context) {
    this(context, null);
  }

  public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Fill viewport stretches the tabs across the full width when they need less room than it.
    setFillViewport(true);
    setHorizontalScrollBarEnabled(false);
    tabsContainer = new LinearLayout(context);
    tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
    addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
  }

  public void setViewPager(ViewPager pager) {
    this.pager = pager;
    if (pager.getAdapter() == null) {
      throw new IllegalStateException("ViewPager does not have adapter instance.");
    }
    // Replaces any listener set on the pager directly.
    pager.setOnPageChangeListener(pageListener);
    notifyDataSetChanged();
  }

  /**
   * May be called before or after setViewPager, because each event reads the field.
   */
  public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
    this.delegatePageListener = listener;
  }

  /**
   * Builds the tabs again from the pager's adapter.
   */
  public void notifyDataSetChanged() {
    // Requires setViewPager to have been called first. Call it again whenever the adapter's page
    // count or titles change.
    tabsContainer.removeAllViews();
    PagerAdapter adapter = pager.getAdapter();
    for (int i = 0; i < adapter.getCount(); i++) {
      // Only adapters that implement TabConfigProvider are asked; a null config falls back to the
      // title tab.
      TabConfig config = adapter instanceof TabConfigProvider
          ? ((TabConfigProvider) adapter).getTabConfig(i) : null;
      View tab;
      if (config != null) {
        // A config's view gets no click listener from the strip; it handles taps itself.
        tab = config.getTabView(getContext(), i, pager);
      } else {
        TextView title = new TextView(getContext());
        title.setText(adapter.getPageTitle(i));
        title.setGravity(Gravity.CENTER);
        title.setSingleLine();
        // A final copy for the click listener, so each tab keeps its own page index.
        final int position = i;
        title.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            pager.setCurrentItem(position);
          }
        });
        tab = title;
      }
      // A tab view may be kept by its config and still sit in the old container.
      if (tab.getParent() != null) {
        ((ViewGroup) tab.getParent()).removeView(tab);
      }
      // Width 0 with weight 1 shares the row equally: for example, 3 tabs on 900 px get 300 px
      // each.
      tabsContainer.addView(tab,
          new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
    }
    // onPageSelected does not fire for the page that is already current, so it is marked here.
    markSelected(pager.getCurrentItem());
  }

  private void markSelected(int position) {
    for (int i = 0; i < tabsContainer.getChildCount(); i++) {
      // setSelected drives selected-state drawables. A position outside the tabs marks none.
      tabsContainer.getChildAt(i).setSelected(i == position);
    }
  }
}
