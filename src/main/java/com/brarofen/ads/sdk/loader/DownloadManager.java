/*
 * Tracks app downloads by bid id, runs each one over HTTP into a local file, and mirrors its
 * progress into a notification and an optional listener. startDownload creates a DownloadItem in
 * state START, and binding the listener calls notifyStateChanged, which switches the item to
 * LOADING, attaches the notification, starts DownloadService and launches a DownloadTask. The
 * task's HTTP callbacks feed updateState. UI updates are throttled to one per two seconds, and on
 * FINISHED or CANCELLED the notifier and listener are informed and the item is dropped from
 * downloadItems. A finished file is accepted only if its MD5 matches the ad's, after which the
 * notification becomes an install action and installation starts. init must run before any
 * download, because items read the application context and the NotificationManager from the
 * singleton.
 */
package com.brarofen.ads.sdk.loader;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.brarofen.ads.sdk.AppChangedReceiver;
import com.brarofen.ads.sdk.AppWallActivity;
import com.brarofen.ads.sdk.DownloadService;
import com.brarofen.ads.sdk.config.InitResponseHandler;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.brarofen.ads.sdk.log.LogHelper;
import com.brarofen.ads.sdk.utils.AESUtil;
import com.brarofen.ads.sdk.utils.DeviceUtils;
import com.brarofen.ads.sdk.utils.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

public class DownloadManager {

    private static final String TAG = "DownloadManager";

    /**
     * Listener callbacks are posted through this main-looper handler, so they run on the UI thread
     * whatever thread reported the state.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Context context;
    /**
     * Created eagerly, but it has no context or NotificationManager until init is called.
     */
    private static DownloadManager instance = new DownloadManager();
    NotificationManager notificationManager;
    /**
     * Active downloads keyed by appInfo.bidId. An item is removed once it reaches FINISHED or
     * CANCELLED, and a second startDownload for the same bidId replaces the entry.
     */
    public Map<Integer, DownloadItem> downloadItems = new HashMap<Integer, DownloadItem>();

    /**
     * notifyStateChanged does nothing for CREATE and PAUSED, and it turns START into LOADING when
     * it launches the task.
     */
    static enum DownloadState {
        CREATE, START, LOADING, PAUSED, FINISHED, CANCELLED
    }

    public static interface DownloadListener {
        void onCancelled(DownloadItem downloadItem);

        void onProgress(DownloadItem downloadItem);

        void onFinished(DownloadItem downloadItem);
    }

    /**
     * One download: it holds the state, the percent progress, the target file path, the throttle
     * timer and the notification helper that mirrors it.
     */
    public static class DownloadItem {

        public AppInfo appInfo;
        DownloadState state;
        /**
         * Percent from 0 to 100, as computed in DownloadTask.onProgress.
         */
        int progress;
        Bitmap icon;
        String filePath;
        /**
         * True while the two-second cool-down after a UI update is running; updates that arrive
         * meanwhile are dropped.
         */
        boolean updateScheduled = false;
        CountDownTimer timer;
        DownloadListener listener;
        NotificationHelper notifier;

        /**
         * Requires init to have run, because the save file is generated with the singleton's
         * context. If generating the file fails, filePath stays null and the item is still
         * created; execute later sees the empty path and cancels it. Only the insufficient-space
         * status shows a toast.
         */
        public DownloadItem(AppInfo appInfo) {
            this.appInfo = AppInfo.copy(appInfo);
            icon = appInfo.getIcon();

            Context ctx = getInstance().context;
            try {
                filePath = FileUtil.generateSaveFile(ctx, appInfo);
            } catch (FileUtil.GenerateSaveFileException e) {
                if (FileUtil.STATUS_INSUFFICIENT_SPACE_ERROR == e.getStatus()) {
                    Toast.makeText(ctx, "没有足够的存储空间!", Toast.LENGTH_SHORT).show();
                }
                filePath = null;
                e.printStackTrace();
            }

            // The helper is created unattached. Its builder and manager are set only by attach in
            // startDownloadTask, so its progress and finish callbacks depend on that call having
            // run first.
            notifier = new NotificationHelper();
        }

        /**
         * Clears the UI update cool-down and notifies the current state again.
         */
        void reset() {
            if (timer != null) {
                timer.cancel();
            }
            updateScheduled = false;

            // In state START this is what actually launches the download. In LOADING it forces an
            // immediate progress refresh even if a cool-down was running.
            notifyStateChanged();
        }

        /**
         * Once cancelled, an item stays cancelled, and later progress or finish reports from the
         * HTTP callbacks are ignored. Any other state, including FINISHED, is simply overwritten.
         */
        void updateState(DownloadState state, int progress) {
            if (DownloadState.CANCELLED == this.state) {
                Log.d(TAG, "It's cancelled but receiving state - " + this.state);
                return;
            }

            this.state = state;
            this.progress = progress;
            notifyStateChanged();
        }

        /**
         * Use count down CountDownTimer to slow down the UI updating. Update per 2 seconds.
         */
        private void updateUi() {
            // We mark it true if we need to update UI, and then create TimeCounter that the interval is 2 seconds and ignoring the rest update operations  
            if (updateScheduled) {
                Log.d(TAG, "Update CD... don't update UI too frequently.");
                return;
            }

            // The first update after a cool-down goes out immediately. For example, reports of 10,
            // 11 and 12 percent within two seconds show only 10; the final state is left to the
            // FINISHED notification.
            notifier.onProgress(this);
            if (listener != null) {
                getInstance().handler.post(new Runnable() {

                    @Override
                    public void run() {
                        listener.onProgress(DownloadItem.this);
                    }
                });
            }

            Log.d(TAG, "Start to update CD.");
            // Mark that we need to update UI in 2 seconds
            updateScheduled = true;
            // Each item has one timer, created lazily and restarted for every cool-down.
            if (timer == null) {
                timer = new CountDownTimer(2000, 2000) {

                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() { // When it is finished, it means we can start update UI again. 
                        updateScheduled = false;
                        Log.d(TAG, "CD end.");
                    }
                };
            }
            // We only reuse one CD
            timer.start();
        }

        private void notifyStateChanged() {
            // Serialises state handling per item. The lock is reentrant, so when execute cancels
            // synchronously for an empty path, the nested updateState call on the same thread runs
            // inside this block without blocking.
            synchronized (notifier) {
                Log.d(TAG, "DownItem: " + appInfo.bidId + " | " + appInfo.title + " prgress: " + progress + " State: " + state);
                switch (state) {
                    case START: {
                        // Loading from here on, so a rebind (setListener) does not start it again.
                        state = DownloadState.LOADING;
                        // startDownloadTask can cancel the item synchronously when it has no file
                        // path. That call re-enters this method and already sends the cancel
                        // callbacks.
                        startDownloadTask();
                        // Otherwise control falls through to LOADING, so a fresh download posts
                        // its first progress notification at once.
                        if (state == DownloadState.CANCELLED) {
                            break;
                        }
                    }
                    case LOADING: {
                        updateUi();
                        break;
                    }
                    case FINISHED: {
                        notifier.onFinished(this);
                        if (listener != null) {
                            getInstance().handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    listener.onFinished(DownloadItem.this);

                                }
                            });
                        }
                        // After this removal, getAppInfo and setListener no longer find the item.
                        getInstance().downloadItems.remove(appInfo.bidId);
                        break;
                    }
                    case CANCELLED:  {
                        // The notification is cancelled on a separate thread while the listener
                        // callback is posted to the main thread, so the order of these two is not
                        // fixed.
                        new Thread() {
                            @Override
                            public void run() {
                                notifier.onCancelled(DownloadItem.this);
                            }
                        }.start();
                        if (listener != null) {
                            getInstance().handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    listener.onCancelled(DownloadItem.this);
                                }
                            });
                        }
                        getInstance().downloadItems.remove(appInfo.bidId);
                        break;
                    }
                    // Nothing is shown for these states.
                    case CREATE:
                    case PAUSED:
                        break;
                }
            }
        }

        @TargetApi(11)
        void startDownloadTask() {
            // Order matters: the notification builder must exist before the task can report
            // progress into it.
            notifier.attach(DownloadManager.getInstance().context, this);
            DownloadManager.getInstance().startDownloadService();
            DownloadTask.start(this);
        }
    }

    private DownloadManager() {
    }

    /**
     * Only the first call takes effect. The application context is kept so that the singleton
     * holds no Activity.
     */
    public static void init(Context context) {
        if (instance.context == null) {
            instance.context = context.getApplicationContext();
            instance.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
    }

    public static DownloadManager getInstance() {
        return instance;
    }

    /**
     * Returns null when no download for that bidId is active, including after it has finished or
     * been cancelled.
     */
    public AppInfo getAppInfo(int bidId) {
        Log.d(TAG, "bidId: " + bidId + " download-map size: " + downloadItems.size());
        DownloadItem item = downloadItems.get(bidId);
        return (null == item ? null : item.appInfo);
    }

    /**
     * Does nothing if the bidId has no active item. Otherwise the new listener replaces the old
     * one, and reset re-sends the current state to it.
     */
    public void setListener(AppInfo appInfo, DownloadListener listener) {
        DownloadItem item = downloadItems.get(appInfo.bidId);
        if (item != null) {
            item.listener = listener;
            item.reset();
        }
    }

    public void startDownload(AppInfo appInfo, DownloadListener listener) {
        DownloadItem item = new DownloadItem(appInfo);
        // The item must be in START and stored in the map before setListener runs, because
        // setListener looks it up by bidId and its reset is what starts the download.
        item.state = DownloadState.START;
        downloadItems.put(item.appInfo.bidId, item);
        setListener(appInfo, listener);
        Toast.makeText(getInstance().context, "开始下载 " + appInfo.title, Toast.LENGTH_SHORT).show();
    }

    static class DownloadTask {

        /**
         * A static client shared by all tasks, so the proxy set in execute applies to every
         * download that follows.
         */
        private static AsyncHttpClient client = new AsyncHttpClient();
        static { // The client is shared by all download tasks.
            client.setEnableRedirects(true);
        }
        private DownloadItem item;

        private DownloadTask(DownloadItem item) {
            this.item = item;
        }

        /**
         * Downloads the apk into the item's file path and verifies its MD5 once finished.
         */
        void execute() {
            final Context context = getInstance().context;

            InitResponseHandler.ProxyConfig proxyConfig = InitResponseHandler.getProxyConfig(context);
            // The proxy from the stored config is applied before each download, so each task uses
            // the latest setting.
            client.setProxy(proxyConfig.host, proxyConfig.port);

            // A null path left by a failed DownloadItem constructor ends here as a cancellation,
            // and no request is made.
            if (TextUtils.isEmpty(item.filePath)) {
                Log.w(TAG, "Empty file path, stop downloading...");
                item.updateState(DownloadState.CANCELLED, item.progress);
                return;
            }

            client.get(context, item.appInfo.downloadUrl, new FileAsyncHttpResponseHandler(new File(item.filePath)) {

                @Override
                public void onSuccess(int statusCode, Header[] headers, File file) {
                    // A file whose digest does not match, or cannot be read, is handled like a
                    // network failure: a toast and a cancel.
                    if (verifyMd5(file.getPath(), item.appInfo.md5)) {
                        item.updateState(DownloadState.FINISHED, 100);
                        LogHelper.logAdEvent(context, item.appInfo, null, null, LogHelper.AdAction.downloadFinished, null);
                    } else {
                        onDownloadFailed();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                    onDownloadFailed();
                }

                @Override
                public void onProgress(int bytesWritten, int totalSize) {
                    // Example: 512000 of 2048000 bytes gives 25. The LOADING update then passes
                    // through the two-second throttle in updateUi.
                    super.onProgress(bytesWritten, totalSize);
                    // Without a content length the progress stays where it was.
                    item.updateState(DownloadState.LOADING,
                            totalSize > 0 ? (int) ((bytesWritten * 1.0) / totalSize * 100) : item.progress);
                }
            });
        }

        /**
         * Cancelling keeps the last progress. Because updateState ignores everything after
         * CANCELLED, later callbacks for this item have no effect.
         */
        void onDownloadFailed() {
            Toast.makeText(getInstance().context, "下载失败, 请检查网络稍后重试!", Toast.LENGTH_SHORT).show();
            item.updateState(DownloadState.CANCELLED, item.progress);
        }

        /**
         * Each call creates a new task bound to one item; only the HTTP client is shared between
         * tasks.
         */
        static void start(DownloadItem item) {
            new DownloadTask(item).execute();
        }
    }

    /**
     * Called for every download that starts; startService on a service that is already running
     * only delivers another start request.
     */
    void startDownloadService() {
        Intent intent = new Intent(context, DownloadService.class);
        context.startService(intent);
    }

    /**
     * Returns true only when the file's digest equals onlineMD5 exactly as strings. Any exception,
     * such as a missing file or a null onlineMD5 (the equals call is inside the try), yields
     * false. The stream is closed in finally on every path.
     */
    static boolean verifyMd5(String filePath, String onlineMD5) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(filePath);
            String md5 = AESUtil.md5Digest(fis);
            Log.d(TAG, "Downloaded MD5: " + md5 + " : Online MD5: " + onlineMD5);
            return onlineMD5.equals(md5);
        } catch (Exception e) {
            Log.w(TAG, e.toString());
            return false;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    static PendingIntent createPendingIntent(Context ctx, int requestCode) {
        // A tap opens the detail page of the app being downloaded; the request code is its bidId.
        Intent notifyIntent = new Intent("show_ads_detail");
        notifyIntent.setClass(ctx, AppWallActivity.class);
        notifyIntent.putExtra("bidId", requestCode);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code, and using bidId as the code keeps one PendingIntent per download.
        return PendingIntent.getActivity(ctx, requestCode, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Mirrors one item in a notification whose id is the item's bidId. attach must be called
     * before onProgress or onFinished, since both use builder and notificationManager.
     */
    static class NotificationHelper implements DownloadListener {

        NotificationCompat.Builder builder;
        NotificationManager notificationManager;
        Context context;

        void attach(Context context, DownloadItem downloadItem) {
            this.context = context;
            initNotificationManager();
            buildNotification(downloadItem);
        }

        private void initNotificationManager() {
            // Reuses the manager obtained in DownloadManager.init, which is null if init never
            // ran.
            this.notificationManager = getInstance().notificationManager;
        }

        private void buildNotification(DownloadItem downloadItem) {
            builder = new NotificationCompat.Builder(context);
            // Marked ongoing while the download runs; onFinished later adds auto-cancel so a tap
            // dismisses it.
            builder
                    .setContentTitle(downloadItem.appInfo.title)
                    .setContentText("开始下载...")
                    .setContentIntent(DownloadManager.createPendingIntent(context, downloadItem.appInfo.bidId))
                    .setOngoing(true)
                    .setSmallIcon(android.R.drawable.stat_sys_download_done);
            if (downloadItem.icon != null) {
                builder.setLargeIcon(downloadItem.icon);
            }
        }

        @Override
        public void onCancelled(DownloadItem downloadItem) {
            // Uses the same id as notify, so only this download's notification is removed.
            notificationManager.cancel(downloadItem.appInfo.bidId);
        }

        @Override
        public void onProgress(DownloadItem downloadItem) {
            // Sets a determinate bar out of 100 with the percentage in the text; posting again
            // with the same bidId updates the existing notification in place.
            builder.setProgress(100, downloadItem.progress, false).setContentText("已下载 " + downloadItem.progress + "%");
            notificationManager.notify(downloadItem.appInfo.bidId, builder.build());
        }

        @Override
        public void onFinished(DownloadItem item) {
            // setProgress(0, 0, false) removes the bar, and the tap target becomes the install
            // intent for filePath. The app info is cached before installation is started directly.
            builder.setAutoCancel(true).setContentText("下载完成! 点击安装").setProgress(0, 0, false)
                    .setContentIntent(PendingIntent.getActivity(context, item.appInfo.bidId, AppListAdapter.buildInstallIntent(item.filePath), 0))
                    .setAutoCancel(true);
            notificationManager.notify(item.appInfo.bidId, builder.build());
            AppChangedReceiver.cacheAppInfo(item.appInfo);
            AppListAdapter.startInstall(context, item.filePath);
        }

    }

    /**
     * Shows the low-storage toast whatever the label says. Returns true only when available
     * storage exceeds appSize and the view's text equals one of the two install labels.
     */
    public static boolean isInstallable(final TextView tvAction, AppInfo appInfo) {
        boolean hasEnoughStorage = DeviceUtils.getAvailableStorage() > appInfo.appSize;
        if (!hasEnoughStorage) {
            Toast.makeText(tvAction.getContext(), "没有足够的存储空间!", Toast.LENGTH_SHORT).show();
        }
        return hasEnoughStorage && ("安装".equals(tvAction.getText()) || "立即安装".equals(tvAction.getText()));
    }

}
