/*
 * Checks that the request maps from DeviceUtils.addDeviceParams and SystemUtil.addCommonParams
 * carry the app id, the UDID and the package name, but give the device id only as its hash. It
 * also checks that both still work without the phone-state permission.
 */
package com.brarofen.ads.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.brarofen.ads.sdk.udid.UDIDUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DeviceParamsTest {

  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void requestParamsCarryTheAppAndDeviceButOnlyDigestsOfItsIds() {
    ConfigPrefs.putString(context, "appId", "app-1");
    shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
        .setDeviceId("356938035643809");
    // The UDID has to be 32 characters and saved under "udid" in ConfigPrefs, and both maps must
    // then hold that same value.
    String udid = UDIDUtil.getUdid(context);
    assertEquals(32, udid.length());
    assertEquals(udid, ConfigPrefs.getString(context, "udid"));

    // Both builders get a null map and must return a map with the same keys; the raw Map array is
    // unchecked but holds only these two maps.
    for (Map<String, String> params : new Map[] {DeviceUtils.addDeviceParams(context, null),
        SystemUtil.addCommonParams(context, null)}) {
      assertEquals("app-1", params.get("pid"));
      assertEquals(udid, params.get("udid"));
      assertEquals(context.getPackageName(), params.get("media_pn"));
      // the MD5 of the IMEI, never the IMEI
      assertEquals(HashUtils.hash("356938035643809"), params.get("imei"));
      assertFalse(params.containsValue("356938035643809"));
    }
    // Pins HashUtils.hash to a fixed 32-character lowercase hex digest for a known input.
    assertEquals("5eb63bbbe01eeed093cb22bb8f5acdc3", HashUtils.hash("hello world"));
    // A null context gives null rather than a map.
    assertNull(DeviceUtils.addDeviceParams(null, null));

    // without the phone-state permission there is no IMEI, and no failure
    shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
        .setReadPhoneStatePermission(false);
    assertFalse(DeviceUtils.addDeviceParams(context, null).containsKey("imei"));
    assertFalse(SystemUtil.addCommonParams(context, null).containsKey("imei"));
  }
}
