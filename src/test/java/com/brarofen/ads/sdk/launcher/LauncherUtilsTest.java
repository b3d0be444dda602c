/*
 * Exercises LauncherUtils against Robolectric's package manager. With no home activity there is no
 * home package, and the stock launcher's authority is used as the fallback. With a home app
 * installed, its providers are picked: by permission for types 1 and 2, and by name for other
 * types. The second test also checks that ShortcutUtil.createShortcut refuses a package that has
 * no launch activity.
 */
package com.brarofen.ads.sdk.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class LauncherUtilsTest {

  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void withoutAHomeAppTheStockLauncherIsAssumed() {
    assertNull(LauncherUtils.getHomePackageName(context));
    // Without a home app, type 1 falls back to the stock launcher's settings authority, and a null
    // context gives null.
    assertEquals("com.android.launcher2.settings", LauncherUtils.getLauncherAuthority(context, 1));
    assertNull(LauncherUtils.getLauncherAuthority(null, 1));
  }

  @Test
  public void theHomeAppsSettingsProviderIsPickedByPermissionThenByName() {
    ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
    PackageInfo info = new PackageInfo();
    info.packageName = "com.example.home";
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = "com.example.home";
    // One provider has no permissions and an authority naming the launcher; the other is guarded
    // by the READ_SETTINGS and WRITE_SETTINGS permissions. The two therefore separate the
    // permission match from the name match.
    info.providers = new ProviderInfo[] {
        provider("com.example.home.launcher.favorites", null, null),
        provider("com.example.home.settings", "com.example.home.permission.READ_SETTINGS",
            "com.example.home.permission.WRITE_SETTINGS")};
    packageManager.installPackage(info);

    ComponentName home = new ComponentName("com.example.home", "com.example.home.Launcher");
    // The activity plus a MAIN filter with HOME and DEFAULT categories make this package resolve
    // as the home app; without them getHomePackageName stays null, as in the first test.
    packageManager.addActivityIfNotPresent(home);
    IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
    filter.addCategory(Intent.CATEGORY_HOME);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    packageManager.addIntentFilterForActivity(home, filter);

    assertEquals("com.example.home", LauncherUtils.getHomePackageName(context));
    assertEquals("com.example.home.settings", LauncherUtils.getLauncherAuthority(context, 1));
    assertEquals("com.example.home.settings", LauncherUtils.getLauncherAuthority(context, 2));
    // any other type: the first provider named for the launcher
    assertEquals("com.example.home.launcher.favorites",
        LauncherUtils.getLauncherAuthority(context, 0));

    // a package without a launch activity gets no shortcut
    assertFalse(ShortcutUtil.createShortcut("Home", "com.example.home",
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), 0, context, null));
  }

  /**
   * Builds a provider belonging to the home package, with the given authority and permissions and
   * a name derived from the authority.
   */
  private static ProviderInfo provider(String authority, String read, String write) {
    ProviderInfo provider = new ProviderInfo();
    provider.authority = authority;
    provider.readPermission = read;
    provider.writePermission = write;
    provider.packageName = "com.example.home";
    provider.name = authority + ".Provider";
    return provider;
  }
}
