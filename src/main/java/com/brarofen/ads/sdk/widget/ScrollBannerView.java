/*
 * A ViewPager that cycles through a list of ads, moving one page forward on a repeating Handler
 * tick. With two or more ads, the adapter reports 10000 pages, reuses three inflated views and
 * maps each page to an ad by modulo. It starts in the middle and jumps back there near either end,
 * so the loop appears endless. Subclasses of ScrollBannerAdapter fill each view and hear which ad
 * is selected, and setScrollBannerAdapter must be used so the adapter also gets page-change
 * events. Touch pauses the tick until the finger lifts, and the tick also stops while the view is
 * detached.
 */
package com.brarofen.ads.sdk.widget;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.brarofen.ads.sdk.loader.AppInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ScrollBannerView extends ViewPager {

    /**
     * Static and holding the banner weakly, so a pending post on the handler does not keep a
     * dropped banner alive. Each run posts itself again after the period, until stopTimer removes
     * it.
     */
    static class AutoScrollTask implements Runnable {

        private final WeakReference<ScrollBannerView> banner;

        AutoScrollTask(ScrollBannerView banner) {
            this.banner = new WeakReference<ScrollBannerView>(banner);
        }

        @Override
        public void run() {
            ScrollBannerView bannerView = banner.get();
            if (bannerView != null) {
                bannerView.scrollToNextPage();
                bannerView.handler.postDelayed(this, bannerView.getPeriod());
            }
        }
    }

    public static abstract class ScrollBannerAdapter extends PagerAdapter implements
            OnPageChangeListener {

        private final ScrollBannerView banner;

        private List<AppInfo> appInfos;

        private List<View> views;

        private int layoutId;

        public ScrollBannerAdapter(ScrollBannerView banner) {
            this.banner = banner;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * More than one ad gives 10000 pages that wrap by modulo; one ad gives a single page, and
         * no ads give none.
         */
        @Override
        public int getCount() {
            if (appInfos != null && appInfos.size() > 1) {
                return 10000;
            } else if (appInfos != null && appInfos.size() == 1) {
                return 1;
            }
            return 0;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {}

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        public View createItemView(View parent, int position) {

            View view = views.get(getViewIndex(position));
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            ((ViewPager) parent).addView(view);

            // Example: with four ads, page 5002 uses view 5002 % 3 = 1 and ad 5002 % 4 = 2.
            int size = getDataIndex(position);
            bindItemView(view, size, appInfos.get(size));
            return view;
        }

        /**
         * ViewPager by default keeps the current page and one on each side, and three consecutive
         * pages always fall on different views.
         */
        private int getViewIndex(int position) {
            if (getCount() == 1) {
                return 0;
            }
            // three views are recycled for all pages
            return position % 3;
        }

        private int getDataIndex(int position) {
            if (appInfos == null || appInfos.isEmpty()) {
                return 0;
            }
            return position % appInfos.size();
        }

        private int getStartPosition() {
            // Example: three ads give 5000 - 5000 % 3 = 4998, whose data index is 0, so the banner
            // opens on the first ad with room to scroll either way. One ad gives page 0.
            int start = getCount() / 2;
            if (appInfos == null || appInfos.isEmpty()) {
                return start;
            }
            start -= start % appInfos.size();
            return start;
        }

        public void setData(List<AppInfo> appInfos, int layoutId) {
            // Null or empty data is ignored, and the earlier data stays.
            if (appInfos == null || appInfos.isEmpty()) {
                return;
            }
            this.appInfos = appInfos;
            this.layoutId = layoutId;

            // Old views are detached before new ones are inflated, as the pager may still hold
            // them.
            if (views != null) {
                for (View v : views) {
                    if (v.getParent() != null) {
                        ((ViewGroup) v.getParent()).removeView(v);
                    }
                }
            }
            views = createViews();

            notifyDataSetChanged();
            int start = getStartPosition();
            banner.setCurrentItem(start, false);
            // Called directly so that onItemSelected reports the first ad even when the pager was
            // already on that page and reports no change.
            onPageSelected(start);
        }

        private List<View> createViews() {
            if (appInfos == null || appInfos.size() == 0) {
                return new ArrayList<View>();
            }

            List<View> views = new ArrayList<View>();
            LayoutInflater inflater = LayoutInflater.from(banner.getContext());
            if (appInfos.size() == 1) {
                views.add(inflater.inflate(layoutId, null));
            } else if (appInfos.size() > 1) {
                for (int i = 0; i < 3; i++) {
                    views.add(inflater.inflate(layoutId, null));
                }
            }
            return views;
        }

        protected abstract void bindItemView(View itemView, int position, AppInfo appInfo);

        protected abstract void onItemSelected(int position, AppInfo appInfo);

        @Override
        public void onPageScrollStateChanged(int state) {}

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Acts only in looping mode, and only once a scroll has settled exactly on a page.
            if (getCount() != 10000 || positionOffset != 0) {
                return;
            }

            // jump back towards the middle before reaching either end
            int current = banner.getCurrentItem();
            // Example: with three ads, page 9901 shows ad 1 and page 5000 shows ad 2, so the jump
            // lands on 4999, which also shows ad 1.
            if (current < 100 || current > 9900) {
                int size = getDataIndex(current);
                current = 5000 + (size - getDataIndex(5000));
                banner.setCurrentItem(current, false);
            }
        }

        @Override
        public void onPageSelected(int position) {
            int currentItem = getDataIndex(position);
            onItemSelected(currentItem, appInfos.get(currentItem));
        }

        @Override
        public Object instantiateItem(View container, int position) {
            return createItemView(container, position);
        }
    }

    /**
     * Default delay and period in milliseconds, used when setTickTime gives 0 or less.
     */
    private static final int TICK_TIME = 5000;

    private final Handler handler = new Handler();

    private final Runnable tickRunnable = new AutoScrollTask(this);

    private int delay;

    private int period;

    private boolean autoScroll;

    public ScrollBannerView(Context context) {
        this(context, null);
    }

    public ScrollBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The tick starts as soon as the banner is built, before any adapter is set.
        restartTimer();
    }

    private int getDelay() {
        if (delay > 0) {
            return delay;
        }

        return TICK_TIME;
    }

    private int getPeriod() {
        if (period > 0) {
            return period;
        }

        return TICK_TIME;
    }

    /**
     * Values are only stored: the delay applies at the next restart, and the period at the next
     * tick's repost.
     */
    public void setTickTime(int delay, int period) {
        this.delay = delay;
        this.period = period;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Events are never taken from the pages, and onTouchEvent does not pass them to ViewPager,
        // so finger swipes do not turn pages. Pages move only by the tick or by scrollToNext.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A press or drag pauses the tick; lifting or cancelling starts it again after the full
        // delay.
        if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            restartTimer();
        } else if (ev.getAction() == MotionEvent.ACTION_DOWN
                || ev.getAction() == MotionEvent.ACTION_MOVE) {
            stopTimer();
        }

        // Taking the gesture lets its up event come here, so the timer restarts.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        restartTimer();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The tick stops with the banner off screen and starts again when it is back.
        stopTimer();
    }

    public void stopAutoScroll() {
        stopTimer();
    }

    public void startAutoScroll() {
        restartTimer();
    }

    public void scrollToNext() {
        // A delay of 0 runs the tick at once; it scrolls one page and then continues at the usual
        // period.
        restartTimer(0);
    }

    private void stopTimer() {
        handler.removeCallbacks(tickRunnable);
    }

    private void restartTimer() {
        restartTimer(getDelay());
    }

    private void restartTimer(int delay) {
        // Removing first keeps at most one pending tick, whatever calls this.
        stopTimer();
        handler.postDelayed(tickRunnable, delay);
    }

    public void setScrollBannerAdapter(ScrollBannerAdapter adapter) {
        super.setAdapter(adapter);
        // The adapter needs page-change events to keep the loop centred and to report selections;
        // setAdapter alone would not register it.
        setOnPageChangeListener(adapter);
    }

    private void scrollToNextPage() {
        PagerAdapter adapter = getAdapter();
        // With no pages there is nothing to scroll, but the tick still reposts itself.
        if (adapter.getCount() <= 0) {
            return;
        }

        int next = getCurrentItem() + 1;
        setCurrentItem(next, true);
    }

    private void scrollToPreviousPage() {
        PagerAdapter adapter = getAdapter();
        if (adapter.getCount() <= 0) {
            return;
        }

        int next = getCurrentItem() - 1;
        setCurrentItem(next, true);
    }
}
