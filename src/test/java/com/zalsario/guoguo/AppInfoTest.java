/*
 * Robolectric tests that drive the appinfo method channel through DartSide, as the Dart code
 * would. Each checks the answer against device state the test sets up: installed packages, a
 * location fix, Build fields, started intents, display density, traffic counters and a saved
 * crash. Each test starts from a fresh MainActivity launched in launch.
 */
package com.zalsario.guoguo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.SystemClock;
import android.view.Display;
import android.view.WindowManager;

import host.DartSide;
import host.DeviceTrafficStats;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceTrafficStats.class)
public class AppInfoTest {
    private MainActivity activity;

    @Before
    public void launch() {
        activity = DartSide.launch();
    }

    /**
     * Null args send a call with no arguments; DartSide.call runs the main looper until the reply
     * comes.
     */
    private Object call(String method, Map<String, Object> args) {
        return DartSide.call(activity, DartSide.APPINFO, method, args);
    }

    @Test
    public void packagesAreListedAndCheckedByNameAndLabel() {
        DartSide.install(activity, "com.example.game", "Game", 3);
        assertTrue(((List<?>) call("appList", null)).contains("com.example.game"));
        // checkAppExist also compares the label, and case matters: "game" does not match "Game".
        assertEquals(true, call("checkAppExist", Map.of("packageName", "com.example.game", "appName", "Game")));
        assertEquals(false, call("checkAppExist", Map.of("packageName", "com.example.game", "appName", "game")));
        assertEquals(true, call("checkAppExistNoName", Map.of("packageName", "com.example.game")));
        assertEquals(false, call("checkAppExistNoName", Map.of("packageName", "com.example.none")));
    }

    @Test
    public void asVerGivesTheFirstInstalledStoreOfItsList() {
        // With none of the stores that asVer looks for installed, the answer is "unknown".
        assertEquals("unknown", call("asVer", null));
        DartSide.install(activity, "com.huawei.appmarket", "Store", 9);
        DartSide.install(activity, "com.xiaomi.market", "Store", 7);
        // Both stores are installed, yet the answer is 7, the xiaomi version, so that store comes
        // before the huawei one in asVer's list.
        assertEquals("7", call("asVer", null));
    }

    @Test
    public void getLocationNeedsAPermissionAndAFix() {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(116.4);
        fix.setLatitude(39.9);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // Without a location permission the answer is [0.0, 0.0], even though a last-known GPS fix
        // exists.
        assertEquals(Arrays.asList(0.0, 0.0), call("getLocation", null));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The coarse permission alone is enough, and the list is ordered [longitude, latitude].
        assertEquals(Arrays.asList(116.4, 39.9), call("getLocation", null));
    }

    @Test
    public void getPseudoUniqueIDIsBuiltFromBuildFieldsAndSerial() {
        ShadowBuild.setBoard("abcde");
        ShadowBuild.setBrand("brand12");
        ShadowBuild.setDevice("dev");
        ShadowBuild.setManufacturer("maker");
        ShadowBuild.setModel("model-1");
        ShadowBuild.setProduct("product");
        ShadowBuild.setTags("tags");
        ShadowBuild.setType("user");
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "SER123");
        // Because the left operand is already a String, each + appends a digit rather than adding.
        // The digits are the lengths mod 10 of board 5, brand 7, CPU_ABI, device 3, manufacturer
        // 5, model 7, product 7, tags 4, type 4 and user, all after "35".
        String digits = "355" + 7 + Build.CPU_ABI.length() % 10 + 3 + 5 + 7 + 7 + 4 + 4 + Build.USER.length() % 10;
        // The digit string's hashCode becomes the UUID's high 64 bits and the serial's hashCode
        // its low bits, each int widened to long.
        assertEquals(new UUID(digits.hashCode(), "SER123".hashCode()).toString(), call("getPseudoUniqueID", null));
    }

    @Test
    public void uninstallAppAndDeepLinkAskTheSystemToOpenThem() {
        // uninstallApp answers null and starts an ACTION_DELETE intent with a package: URI, read
        // back from the shadow activity.
        assertNull(call("uninstallApp", Map.of("packageName", "com.example.game")));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, intent.getAction());
        assertEquals("package:com.example.game", intent.getDataString());
        // deepLink answers true and starts an intent whose data is the link itself.
        assertEquals(true, call("deepLink", Map.of("link", "https://example.com/page")));
        assertEquals("https://example.com/page", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void marksDensityAndSpeedReadTheDevice() throws InterruptedException {
        long bootMark = (Long) call("getBootMark", null);
        // The 1000 ms tolerance covers the clock moving between the app's reading and this one.
        assertEquals(System.currentTimeMillis() - SystemClock.elapsedRealtime(), bootMark, 1000);
        assertEquals(Build.TIME, call("getUpdateMark", null));
        Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        shadowOf(display).setDensityDpi(480);
        assertEquals(480, call("getScreenDensity", null));
        // A fresh launch answers 0 on its first speed call.
        assertEquals(0L, call("getTcpSpeed", null));
        DeviceTrafficStats.uidRxBytes = 0;
        ShadowTrafficStats.setTotalRxBytes(0);
        // Both counters are set to 0 and one call is made, so the next call measures against
        // zeros.
        call("getTcpSpeed", null);
        ShadowTrafficStats.setTotalRxBytes(1024 * 1024);
        // The sleep keeps the two samples apart in time; with 1024 * 1024 bytes added in between,
        // the speed must come out positive.
        Thread.sleep(100);
        assertTrue((Long) call("getTcpSpeed", null) > 0);
    }

    @Test
    public void crashIsSavedForTheNextLaunchUntilDeleted() {
        // crash answers null at once. What it throws on the main looper is handed by runMainLooper
        // to the default uncaught-exception handler, which saves the trace.
        assertNull(call("crash", Map.of("crash", true)));
        DartSide.runMainLooper(50);
        // A new launch is needed because the saved trace is read when the app attaches, not on
        // each call.
        activity = DartSide.launch();
        assertTrue(((String) call("getStackTrack", null)).contains("This is a crash"));
        call("deleteCrashInfo", null);
        activity = DartSide.launch();
        // After deleteCrashInfo the next launch finds no trace, and the answer is null.
        assertNull(call("getStackTrack", null));
    }
}
