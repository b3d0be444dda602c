/*
 * Shows one category's apps in a ListView, fetched through Volley and appended page by page as the
 * user scrolls to the end. onActivityCreated builds the request queue, image loader and fetcher
 * once and starts the first load. The fetcher's callback first parses the response into the shared
 * apps field through getAppCount, and showApps then hands that same list to the adapter. The
 * adapter survives view recreation, is registered with a parent TabsFragment, and can post message
 * 100 to the handler to clear show records and fetch again. Show records are loaded when the
 * activity is created and saved when state is saved or the view is destroyed.
 */
package com.brarofen.ads.sdk.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brarofen.ads.sdk.loader.AppInfo;
import com.brarofen.ads.sdk.loader.AppListAdapter;
import com.brarofen.ads.sdk.loader.Fetcher;
import com.brarofen.ads.sdk.loader.ShowTimeManager;
import com.brarofen.ads.sdk.log.LogHelper;
import com.brarofen.ads.sdk.utils.ConfigPrefs;
import com.brarofen.ads.sdk.utils.ImageCache;
import com.brarofen.ads.sdk.utils.RecentAppTracker;
import com.brarofen.ads.sdk.utils.ResourceUtils;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppListFragment extends Fragment implements AppListAdapter.AdImageHost {

  /**
   * Created in onActivityCreated; loadMoreApps and the message handler both call it, so they
   * assume that setup has run.
   */
  protected Fetcher fetcher;

  private String category;

  private AppListAdapter adapter;
  private ListView listView;
  private View emptyView;
  private View footerView;
  private View rootView;

  protected RequestQueue requestQueue;
  protected ImageLoader imageLoader;

  /**
   * resolveCount stores the parsed list in apps and returns its size. onResult then displays that
   * stored list, so it relies on resolveCount having run for the same response.
   */
  protected Fetcher.ResultHandler fetcherCallback =
      new Fetcher.ResultHandler() {
        @Override
        public int resolveCount(String response, int requestCount, int maxLoadCount) {
          return getAppCount(response, requestCount, maxLoadCount);
        }

        public void onResult(String response, int requestCount, int maxLoadCount) {
          showApps(response, requestCount, maxLoadCount);
        }
      };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle bundle = getArguments();
    if (bundle != null) {
      category = bundle.getString("category");
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // The null check allows only one queue, loader, fetcher and first load per fragment instance,
    // so a recreated view does not refetch.
    if (requestQueue == null) {
      requestQueue = Volley.newRequestQueue(getActivity());
      imageLoader = new ImageLoader(requestQueue, new ImageCache());
      fetcher = new Fetcher(requestQueue, fetcherCallback);
      fetcher.setContext(getActivity());
      String displayTag = ConfigPrefs.getString(getActivity(), "current_tag");
      fetcher.setAdFormat(Fetcher.AdFormat.appwall, displayTag);
      // The fetcher is narrowed to a category only when the argument is non-empty.
      if (!TextUtils.isEmpty(category)) {
        fetcher.setAppCategory(category);
      }
      fetcher.loadNext();
    }
    ShowTimeManager.loadRecords(getActivity());
  }

  @Override
  public void onDestroy() {
    // Stopping the queue halts its dispatchers, so no further queued requests are sent for this
    // fragment.
    if (requestQueue != null) {
      requestQueue.stop();
    }
    super.onDestroy();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    ShowTimeManager.saveRecords(getActivity());
    super.onSaveInstanceState(outState);
  }


  @Override
  public void onDestroyView() {
    ShowTimeManager.saveRecords(getActivity());
    super.onDestroyView();
  }

  protected void loadMoreApps() {
    fetcher.reload();
  }

  protected int getAppCount(String response, int requestCount, int maxLoadCount){
    // Overwrites the shared list on each response; it is null when the response is empty, and the
    // count is then 0.
    apps = AppInfo.parseApps(response);
    return apps == null ? 0 : apps.size();

  }

  protected void showApps(String response, int requestCount, int maxLoadCount) {
    // Visibility follows only the latest page: an empty later page shows the empty view even
    // though earlier pages remain in the adapter.
    emptyView.setVisibility(apps == null || apps.isEmpty() ? View.VISIBLE : View.GONE);

    Map<String, String> params = new HashMap<>();
    params.put("showAppsFromPosition", requestCount + "");
    // A null list and an empty list are both logged as "0".
    params.put("appsSize", apps == null || apps.isEmpty() ? "0" : apps.size() + "");
    LogHelper.logAdEvent(getActivity(), null, LogHelper.AdType.list, LogHelper.RequestStatus.succeedInShow, null, params);

    // The second argument is true only for the first request (requestCount 0).
    adapter.appendApps(apps, requestCount == 0);
  }

  private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
      // Opens the detail screen in place of the container and adds it to the back stack, so Back
      // returns to this list.
      AppDetailFragment fragment = AppDetailFragment.newInstance(adapter.getAppInfo(position), LogHelper.AdType.list);

      getActivity().getSupportFragmentManager()
          .beginTransaction()
          .replace(ResourceUtils.getIdId("container"), fragment, "AppDetailFragment")
          .addToBackStack("")
          .commit();

      // Then drops the clicked position from this category's tracked indexes.
      RecentAppTracker.removeIndex(category, position);
    }
  };

  /**
   * Total row count at the last load-more trigger; it limits reloads to one per list size.
   */
  private int lastItemCount;
  private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
        int totalItemCount) {
      // True when the last row, footer included, is visible. For example, first 15, 6 visible and
      // 21 total (20 apps plus footer) triggers.
      if (firstVisibleItem + visibleItemCount == totalItemCount) {
        if (adapter.getCount() <= 0) {
          return;
        }
        // onScroll repeats while the end stays visible; with 21 recorded, nothing loads until
        // appended apps raise the total.
        if (totalItemCount == lastItemCount) {
          return;
        }
        lastItemCount = totalItemCount;
        loadMoreApps();
      }

    }
  };

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(ResourceUtils.getLayoutId("wdj_app_list_view"), null);

    listView = (ListView) rootView.findViewById(ResourceUtils.getIdId("wdj_apps_list"));
    listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    emptyView = rootView.findViewById(ResourceUtils.getIdId("empty_view"));

    footerView =
        inflater.inflate(
            ResourceUtils.getLayoutId("wdj_load_more_list_footer"), listView, false);
    footerView.setVisibility(View.GONE);
    listView.addFooterView(footerView);

    // The adapter is kept across view recreation, so already loaded apps reappear without a new
    // fetch.
    if (adapter == null) {
      adapter = new AppListAdapter(getActivity());
    }

    Fragment parentFragment = getParentFragment();
    // Registration lets TabsFragment refresh this list when its tab is selected again.
    if(parentFragment instanceof TabsFragment){
      ((TabsFragment)parentFragment).registerAdapter(category, adapter);
    }

    // The initial empty-view state comes from whatever the kept adapter already holds.
    emptyView.setVisibility(adapter.getCount() > 0 ? View.GONE : View.VISIBLE);

    adapter.setAdTag(category);
    adapter.setCallback(this);
    // The handler runs on the main looper, so messages the adapter posts are handled on the UI
    // thread.
    adapter.setHandler(messageHandler);
    listView.setAdapter(adapter);

    listView.setOnItemClickListener(itemClickListener);
    listView.setOnScrollListener(scrollListener);

    return rootView;
  }

  private List<AppInfo> apps;

  public RequestQueue getRequestQueue() {
    return requestQueue;
  }

  /**
   * Binding through the shared loader lets icons use the ImageCache and this fragment's queue.
   */
  @Override
  public void loadImage(NetworkImageView networkImageView, String url) {
    networkImageView.setImageUrl(url, imageLoader);
  }

  private Handler messageHandler = new Handler(Looper.getMainLooper()) {
    @Override
    public void handleMessage(Message msg) {
      if (msg == null) {
        return;
      }
      switch (msg.what) {
        // Show-time records are cleared before the next page is requested.
        case 100:
          Log.d("ads_AppListFragment", "Prepare to reloading...");
          ShowTimeManager.clearRecords(getActivity());
          fetcher.loadNext();
          break;
        default:
          Log.d("ads_AppListFragment", "No message is handled.");
          break;
      }
    }

  };
}
