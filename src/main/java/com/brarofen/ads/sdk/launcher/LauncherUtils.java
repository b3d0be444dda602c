/*
 * Finds the package of the current home-screen app and, from it, the authority of a content
 * provider that launcher publishes. getHomePackageName resolves the HOME intent.
 * getLauncherAuthority then scans installed packages for that one and picks a provider by its
 * settings permission or, failing that, by an authority containing "launcher". Both methods return
 * null on failure rather than throwing.
 */
package com.brarofen.ads.sdk.launcher;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Build;
import android.text.TextUtils;

import java.util.List;

public class LauncherUtils {
    
    public static String getHomePackageName(Context context) {
        String packageName = null;
        try {
            // Resolves which activity would handle the MAIN/HOME intent, that is, the default
            // launcher.
            Intent localIntent = new Intent("android.intent.action.MAIN");
            localIntent.addCategory("android.intent.category.HOME");
            
            android.content.pm.ResolveInfo localResolveInfo =
                    context.getPackageManager().resolveActivity(localIntent, 0);
            
            if (localResolveInfo.activityInfo == null) {
                return packageName;
            }
            // When the match is in the platform package "android", as with the chooser shown when
            // no default home is set, no package name is returned.
            if (!localResolveInfo.activityInfo.packageName.equals("android")) {
                packageName = localResolveInfo.activityInfo.packageName;
            }
        } catch (Exception localException) {
            localException.printStackTrace();
        }
        
        return packageName;
    }
    
    /**
     * Type 1 asks for the provider guarded by a read-settings permission and type 2 for the
     * write-settings one. Any other value goes straight to the authority-name fallback.
     */
    public static String getLauncherAuthority(Context context, int type) {
        if (context == null) {
            return null;
        }
        
        try {
            ProviderInfo providers[];
            String homePackageName = getHomePackageName(context);
            
            // With no home package known, a stock launcher authority is chosen by API level: the
            // older one below API 8, the newer one otherwise.
            if (TextUtils.isEmpty(homePackageName)) {
                if (Build.VERSION.SDK_INT < 8) {
                    return "com.android.launcher.settings";
                }
                return "com.android.launcher2.settings";
            }
            
            // All installed packages are fetched with their providers, but only the home package's
            // entry is inspected.
            List<PackageInfo> packages =
                    context.getPackageManager().getInstalledPackages(
                            PackageManager.GET_PROVIDERS);
            if (packages != null) {
                for (PackageInfo info : packages) {
                    if (info.packageName.equals(homePackageName)) {
                        providers = info.providers;
                        if (providers != null) {
                            // type 1 looks for the read-settings provider, type 2 for the write-settings one
                            for (ProviderInfo p : providers) {
                                // Permissions are matched by substring, so for example
                                // "com.android.launcher.permission.READ_SETTINGS" satisfies type
                                // 1.
                                if (type == 1 && p.readPermission != null
                                        && p.readPermission.contains("READ_SETTINGS")) {
                                    return p.authority;
                                } else if (type == 2 && p.writePermission != null
                                        && p.writePermission.contains("WRITE_SETTINGS")) {
                                    return p.authority;
                                }
                            }
                            
                            // otherwise any provider whose authority mentions the launcher
                            for (ProviderInfo p : providers) {
                                String authority = p.authority;
                                if (!TextUtils.isEmpty(authority)
                                        && authority.contains("launcher")) {
                                    return authority;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
