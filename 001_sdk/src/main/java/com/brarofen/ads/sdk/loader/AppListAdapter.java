/*
 * Feeds advertised apps into a list view and runs each row's install button. updateList drops apps
 * that ShowTimeManager says have been shown enough, caches the list by slot key and signals the
 * handler when nothing is left. getView inflates a row once and stores an ItemViewHolder in its
 * tag; bindView then fills it, counts a show and sends the impression. Each holder owns a
 * DownloadItemTag that is rebound with the row, registers progress callbacks with DownloadManager
 * and serves as the button's tag, so the shared click listener either installs an already
 * downloaded APK or starts a download.
 */
package com.brarofen.ads.sdk.loader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brarofen.ads.sdk.log.LogHelper;
import com.brarofen.ads.sdk.utils.AdCacheUtil;
import com.brarofen.ads.sdk.utils.FileUtil;
import com.brarofen.ads.sdk.utils.ImpressionRequest;
import com.brarofen.ads.sdk.utils.ResourceUtil;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.NetworkImageView;
import com.brarofen.ads.sdk.widget.AdTouchListener;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class AppListAdapter extends BaseAdapter {
    
    /**
     * Rows shown, in display order; finished downloads are removed from it.
     */
    private List<AppInfo> items = new ArrayList<AppInfo>();
    private List<String> seenPackages = new ArrayList<String>();
    private String slotKey;
    private Handler handler;
    /**
     * Supplies icon loading and the Volley queue used for impressions. With no provider set, rows
     * get no icons and no impressions are sent.
     */
    public interface ImageLoaderProvider {
        public void loadIcon(NetworkImageView view, String url);
        public RequestQueue getRequestQueue();
    }
    
    private Context context;
    
    private ImageLoaderProvider listener;

    public void setSlotKey(String slotKey) {
        this.slotKey = slotKey;
    }
    
    public AppListAdapter(Context context) {
        this.context = context;
    }
    
    public void setHandler(Handler handler) {
        this.handler = handler;
    }
    
    public int getCount() {
        return items.size();
    }
    
    public AppInfo getAppInfo(int position) {
        return (AppInfo) items.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getAppInfo(position);
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    /**
     * Recycled rows keep their holder in the view tag, so only new rows are inflated, but every
     * call rebinds.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    { 
        if (convertView == null) 
        { 
            convertView = createItemView(position, parent); 
        } 
        bindView(convertView, position); 
        return convertView; 
    }

    /**
     * Resolves the layout by name through ResourceUtil and attaches the touch listener once per
     * inflated view, since recycled rows skip this method.
     */
    protected View createItemView(int position, ViewGroup parent) 
    { 
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext()); 
        final View view = inflater.inflate(ResourceUtil.getLayoutId("wdj_app_item_in_ads_view"),parent, false); 
        view.setTag(new ItemViewHolder(view));
        AdTouchListener.attach(view, null, LogHelper.AdType.list, null, null);
        return view; 
    } 
    
    public void setListener(ImageLoaderProvider listener) {
        this.listener = listener;
    }
    
    /**
     * filterShown removes hidden apps from updatedItems itself and returns that same list, so the
     * cache and the emptiness check below both see the filtered list. With replace false, the new
     * apps are appended and nothing is cached.
     */
    public void updateList(List<AppInfo> updatedItems, boolean replace){
        if (replace) {
            items.clear();
        }
        items.addAll(ShowTimeManager.filterShown(context, Fetcher.AdFormat.appwall, updatedItems));
        if (replace) {
            AdCacheUtil.saveAdList(context, slotKey, updatedItems);
        }
        // Sends a message with what 100 whenever no apps survive filtering, whether or not the
        // list was replaced.
        if (updatedItems.isEmpty() && handler != null) {
            Message msg = Message.obtain();
            msg.what = 100;
            handler.sendMessage(msg);
        }
        notifyDataSetChanged();
    }
    
    /**
     * Both branches set a background because a recycled row may still carry the other one.
     */
    private void updateBackground(View view, int position) {
        if (AdCacheUtil.isHighlighted(slotKey, position)) {
            view.setBackgroundResource(ResourceUtil.getDrawableId("wdj_ad_card_background_highlight"));
        } else {
            view.setBackgroundResource(ResourceUtil.getDrawableId("wdj_ads_card_background_normal"));
        }
    }
    
    /**
     * Runs on every bind, so each time a row scrolls back into view it adds another show to
     * ShowTimeManager and sends another impression request, whose reply is ignored.
     */
    protected void bindView(View view, int position) {
        updateBackground(view, position);
        AppInfo appInfo = getAppInfo(position);
        ItemViewHolder holder = (ItemViewHolder) view.getTag();

        holder.titleView.setText(appInfo.title);
        holder.subTitleView.setText(appInfo.tagline);
        if (listener != null) {
            listener.loadIcon(holder.iconView, appInfo.iconPath);
        }
        
        holder.itemTag.bind(position, appInfo, holder);
        ShowTimeManager.recordShow(appInfo);
        
        if (listener != null && !TextUtils.isEmpty(appInfo.imprUrl)) {
            LogHelper.logAdEvent(context, appInfo, LogHelper.AdType.list, LogHelper.RequestStatus.succeedInShow, null, null);
            listener.getRequestQueue().add(new ImpressionRequest(appInfo.imprUrl, null, new Response.Listener<String>(){

                @Override
                public void onResponse(String response) {
                    //nothing
                }
            }, null));
        }
    }

    /**
     * The text is a leading space, then the download_count string formatted with installedCount,
     * then two spaces, then the size from formatSize.
     */
    public static void bindDownloadText(TextView downloadCountText, AppInfo appInfo) {
        if (downloadCountText == null) {
            return;
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(" ");
        StringBuilder countBuilder = new StringBuilder();
        countBuilder.append(String.format(downloadCountText.getContext().getString(ResourceUtil.getStringId("download_count")), appInfo.installedCount));
        countBuilder.append("  ");
        countBuilder.append(formatSize(appInfo.appSize));
        downloadCountText.setText(builder.append(countBuilder.toString()));
    }
    
    /**
     * Picks the largest unit the size strictly exceeds and shows one decimal: 1536 gives "1.5KB"
     * and 5,242,880 gives "5.0MB". Exactly 1,048,576 is not above the MB bound and gives
     * "1024.0KB". Zero or negative sizes give "0KB".
     */
    public static String formatSize(double sizeByte) {
        StringBuilder builder = new StringBuilder();
        DecimalFormat df = new DecimalFormat("0.0");
        if (sizeByte <= 0) {
            builder.append("0KB");
        } else if (sizeByte > 1024 * 1024 * 1024) {
            builder.append(df.format(sizeByte / (1024 * 1024 * 1024)) + "GB");
        } else if (sizeByte > 1024 * 1024) {
            builder.append(df.format(sizeByte / (1024 * 1024)) + "MB");
        } else {
            builder.append(df.format(sizeByte / 1024.0) + "KB");
        }
        return builder.toString();
    }

    /**
     * Looks up child views by resource name, hides the description for this layout, and gives each
     * row one DownloadItemTag that is reused across rebinds.
     */
    class ItemViewHolder {
        TextView titleView;
        TextView subTitleView;
        NetworkImageView iconView;
        TextView descriptionView;
        Button actionButton;
        ProgressBar progressBar;
        DownloadItemTag itemTag;
        
       ItemViewHolder(View contentView) {
            titleView = (TextView) contentView.findViewById(ResourceUtil.getId("title"));
            subTitleView = (TextView) contentView.findViewById(ResourceUtil.getId("sub_title"));
            iconView = (NetworkImageView) contentView.findViewById(ResourceUtil.getId("icon"));
            descriptionView = (TextView) contentView.findViewById(ResourceUtil.getId("description"));
            actionButton = (Button) contentView.findViewById(ResourceUtil.getId("action_button"));
            progressBar = (ProgressBar) contentView.findViewById(ResourceUtil.getId("download_progress"));
            descriptionView.setVisibility(View.GONE);
            itemTag = new DownloadItemTag();
        }
    }
    
    /**
     * Shared by every row; the button's tag is the row's DownloadItemTag, set in bind. When
     * DownloadManager allows a start, a cached APK with the right version is installed instead of
     * downloaded. Otherwise the icon is captured into appInfo before the download starts.
     */
    View.OnClickListener downloadClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            DownloadItemTag itemTag = (DownloadItemTag) v.getTag();
            if (DownloadManager.canStartDownload((TextView) v, itemTag.appInfo)) {
                if (tryInstallCached(v.getContext(), itemTag.appInfo)) {
                    return;
                }
                LogHelper.logAdEvent(context, itemTag.appInfo, LogHelper.AdType.list, null, LogHelper.AdAction.download, null);
                itemTag.appInfo.setBitmapFromView(itemTag.holder.iconView);
                DownloadManager.getInstance().startDownload(itemTag.appInfo, itemTag.progressCallback); 
            }
        }
    };
    
    /**
     * Ties a row's holder to whichever app it currently shows; bind replaces appInfo when the row
     * is recycled.
     */
    class DownloadItemTag {
        AppInfo appInfo;
        ItemViewHolder holder;
        DownloadManager.DownloadCallback progressCallback;
        
        /**
         * Resets the button label and hides progress because the holder may still show a previous
         * app's state. A new callback is made and registered for this app on every bind. Its
         * handlers check the URL against the tag's current appInfo, so updates for an app this row
         * no longer shows are ignored.
         */
        void bind(int parentPosition, final AppInfo appInfo, final ItemViewHolder holder) {
            this.appInfo = appInfo;
            this.holder = holder;
            holder.actionButton.setText("安装");
            holder.progressBar.setVisibility(View.GONE);
            
            progressCallback = new DownloadManager.DownloadCallback() {
                
                @Override
                public void onStopped(DownloadManager.DownloadTask qtask) {
                    onInstallReady(qtask.appInfo.downloadUrl);
                }
                
                @Override
                public void onFinished(DownloadManager.DownloadTask qtask) {
                    onDownloadFinished(qtask.appInfo.downloadUrl, qtask.filePath);
                }
                
                @Override
                public void onProgress(DownloadManager.DownloadTask qtask) {
                    updateProgress(qtask.appInfo.downloadUrl, qtask.progress);
                }
            };
            
            DownloadManager.getInstance().registerCallback(appInfo, progressCallback);
            holder.actionButton.setTag(this);
            holder.actionButton.setOnClickListener(downloadClickListener);
        }

        /**
         * Compares through Fetcher.AdFormat.compareUrlIgnoreAdFormat, so URLs that differ only in
         * ad format still match; empty input never matches.
         */
        boolean matchesUrl(String downloadUrl) {
            if (TextUtils.isEmpty(downloadUrl)) {
                return false;
            }
            if (Fetcher.AdFormat.compareUrlIgnoreAdFormat(downloadUrl, appInfo.downloadUrl)) {
                return true;
            }
            return false;
        }
        
        void updateProgress(String downloadUrl, int progress) {
            if (matchesUrl(downloadUrl)) {
                holder.actionButton.setText("下载中");
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.progressBar.setProgress(progress);
            }
        }
        
        void onInstallReady(String downloadUrl) {
            if (matchesUrl(downloadUrl)) {
                holder.actionButton.setText("安装");
                holder.progressBar.setVisibility(View.GONE);
            }
        }
        
        /**
         * Removing by reference works because AppInfo does not override equals; the row then
         * disappears on the refresh.
         */
        void onDownloadFinished(String downloadUrl, String filePath) {
            if (matchesUrl(downloadUrl)) {
                holder.actionButton.setText("安装");
                holder.progressBar.setVisibility(View.GONE);
                items.remove(appInfo);
                notifyDataSetChanged();
            }
        }
    }
    
    /**
     * Installs only when the saved file parses as an archive and its versionName equals the ad's,
     * with two nulls counting as equal. A NullPointerException, or a failure to build the save
     * path, returns false so that the caller downloads instead.
     */
    public static boolean tryInstallCached(Context context, AppInfo info) {
            String filePath = null;
            PackageInfo parsedPackageInfo = null;
        try {
            filePath = FileUtil.getSaveFilePath(context, info);
                parsedPackageInfo = context.getPackageManager().getPackageArchiveInfo(filePath, PackageManager.GET_META_DATA);
        } catch (NullPointerException e) {
            return false;
        } catch (FileUtil.GenerateSaveFileException e) {
            e.printStackTrace();
            return false;
        }
            if (parsedPackageInfo != null && TextUtils.equals(parsedPackageInfo.versionName, info.versionName)) {
                launchInstall(context, filePath);
                return true;
            }
            return false;
    }

    public static void launchInstall(Context context, String filePath) {
        Intent it = buildInstallIntent(filePath);
        context.startActivity(it);
    }

    public static Intent buildInstallIntent(String filePath) {
        chmodFile("644", filePath);
        Intent it = new Intent(android.content.Intent.ACTION_VIEW);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        it.setDataAndType(Uri.parse("file://" + filePath), "application/vnd.android.package-archive");
        return it;
    }

    /**
     * Failures are printed and swallowed, so the install intent is still built if chmod cannot
     * run.
     */
    private static void chmodFile(String permission, String path) {
        try {
            String[] command = new String[] {"chmod", permission, path};
            Runtime runtime = Runtime.getRuntime();
            // The install waits for the mode change; destroy closes the process's streams.
            Process process = runtime.exec(command);
            process.waitFor();
            process.destroy();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }
}
