/*
 * Adds a home-screen shortcut for an app and can launch it. addShortcutAsync runs on a two-thread
 * pool and checks the launcher's favorites table for a shortcut with the same title, using the
 * authority from LauncherUtils. Only after that check does it broadcast the install-shortcut
 * intent. The launch intent comes from the caller or from the package manager with new-task flags,
 * so both the shortcut and the launch work from a non-activity context.
 */
package com.brarofen.ads.sdk.launcher;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

public class ShortcutUtil {
    
    /**
     * Shared by all calls, with two core threads so the database query and broadcast stay off the
     * caller's thread.
     */
    private static ThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(2);
    
    public static void addShortcutAsync(final String title,
            final String packageName, final Bitmap iconBitmap, final int iconResource,
            final Intent launchIntent, final Context context, final boolean launch) {
        
        executor.execute(new Runnable() {

            @Override
            public void run() {
                // Creation and launch both require that launch is true and that no shortcut with
                // this title is found. The app is started only when createShortcut reports that it
                // sent the broadcast.
                if (!hasShortcut(context, title)) {
                    if (launch
                            && createShortcut(title, packageName, iconBitmap, iconResource,
                                    context, launchIntent)) {
                        launchApp(context, packageName);
                    }
                } else {
                    Log.d("ShortcutUtil", "shortcut already created");
                }
            }
        });
    }

    public static boolean createShortcut(String title, String packageName,
            Bitmap iconBitmap, int iconResource, Context context,
            Intent launchIntent) {
        Intent shortcut = new Intent(
                "com.android.launcher.action.INSTALL_SHORTCUT");

        // A "duplicate" value of false asks the launcher not to add a second shortcut with the
        // same name.
        shortcut.putExtra("duplicate", false);
        shortcut.putExtra("android.intent.extra.shortcut.NAME", title);

        // With no bitmap supplied, the icon is decoded from iconResource in the given context's
        // resources.
        if (iconBitmap == null) {
            iconBitmap = BitmapFactory.decodeResource(context.getResources(),
                    iconResource);
        }
        shortcut.putExtra("android.intent.extra.shortcut.ICON", iconBitmap);

        // A positive resource id is also sent as an icon resource reference alongside the bitmap.
        if (iconResource > 0) {
            Intent.ShortcutIconResource eee = Intent.ShortcutIconResource
                    .fromContext(context, iconResource);
            shortcut.putExtra("android.intent.extra.shortcut.ICON_RESOURCE",
                    eee);
        }

        // A caller-supplied intent wins; otherwise the package's launch entry is used.
        if (launchIntent == null) {
            launchIntent = getLaunchIntent(context, packageName);
        }
        // A package without a launch activity gets no shortcut.
        if (launchIntent == null) {
            return false;
        }

        shortcut.putExtra("android.intent.extra.shortcut.INTENT", launchIntent);

        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        // Returns true once the broadcast is sent, which does not confirm that the launcher added
        // the shortcut.
        context.sendBroadcast(shortcut);
        return true;
    }

    /**
     * Returns true only when the launcher's favorites table has at least one row whose title
     * equals the given title. An empty title, no known authority, a null or empty cursor, or any
     * query exception all give false.
     */
    public static boolean hasShortcut(Context ctx, String title) {
        Cursor cursor = null;
        boolean shortcut = false;
        if (TextUtils.isEmpty(title)) {
            Log.d("ShortcutUtil", "Title Is Empty");
            return shortcut;
        } else {
            String launcherAuthority = LauncherUtils.getLauncherAuthority(ctx, 1);
            if (TextUtils.isEmpty(launcherAuthority)) {
                return false;
            }
            Log.d("ShortcutUtil", launcherAuthority);
            try {
                String usSmsSelection = "title=?";
                Uri defaultSmsUri = Uri.parse("content://"+launcherAuthority+"/favorites?notify=true");
                cursor = ctx.getContentResolver().query(defaultSmsUri, null, usSmsSelection, new String[]{title}, null);
                if (cursor == null || cursor.getCount() <= 0) {
                    return shortcut;
                }
                shortcut = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The cursor is closed on every path, including the early return for an empty
                // result.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return shortcut;
    }

    /**
     * Returns null when the package manager is missing or the package has no launch activity.
     */
    private static Intent getLaunchIntent(Context ctx, String pkgName) {
        PackageManager pm = ctx.getPackageManager();
        if (pm != null) {
            Intent intent = pm.getLaunchIntentForPackage(pkgName);
            if (intent != null) {
                // FLAG_ACTIVITY_NEW_TASK is needed because callers may pass a non-activity
                // context, as addShortcutAsync does from its executor thread.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            }

            return intent;
        }

        return null;
    }

    /**
     * Does nothing when no launch intent can be found.
     */
    public static void launchApp(Context ctx, String pkgName) {
        Intent intent = getLaunchIntent(ctx, pkgName);
        if (intent != null) {
            ctx.startActivity(intent);
        }

    }
}
