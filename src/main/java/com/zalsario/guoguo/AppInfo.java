/*
 * Answers Flutter method-channel calls with device and app data: installed package names, whether
 * a package exists (optionally with a given label), the version code of the first installed one of
 * several fixed packages, last known location, screen density, a smoothed download rate and a UUID
 * derived from the device. onAttachedToEngine stores the application context, registers this
 * object as the channel handler and reads any saved stack.trace file, then onMethodCall dispatches
 * by method name. Most queries go through getContext(), the Activity registered by MainActivity,
 * while the stack-trace file uses the stored application context. The rate value depends on state
 * kept between getTcpSpeed calls.
 */
package com.zalsario.guoguo;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class AppInfo implements MethodChannel.MethodCallHandler, FlutterPlugin {

    /**
     * Channel name; the Dart side must use the same string for its calls to arrive here.
     */
    private static final String APPCHECKERCHANNEL = "www.maoyuncloud.com/appinfo";

    /**
     * Application context from the engine binding, set in onAttachedToEngine; only the stack.trace
     * file methods read through it.
     */
    Context context;
    /**
     * Receive counter in KiB, time in ms and smoothed speed from the previous getTcpSpeed call;
     * they persist across calls on this instance.
     */
    private long lastTotalRxBytes = 0;
    private long lastTimeStamp = 0;
    private long lastSpeed = 0;

    /**
     * Returns null instead of throwing when the package is not installed or the lookup fails, so
     * callers probe with a null check.
     */
    private static PackageInfo getPackageInfo(Context context, String pkgName) {
        try {
            PackageManager pm = context.getPackageManager();
            return pm.getPackageInfo(pkgName, PackageManager.GET_CONFIGURATIONS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds a 12-character string of "35" followed by ten digits, each the length of a Build
     * field modulo 10 (a 7-character BOARD gives 7), and pairs its hash with the hash of SERIAL
     * read by reflection. If SERIAL can't be read, the literal "serial" is hashed instead, so the
     * result then depends only on the Build fields. Both int hashes are sign-extended into the two
     * longs of the UUID.
     */
    public static String getPseudoUniqueID() {
        String devIDShort = "35" + Build.BOARD.length() % 10 + Build.BRAND.length() % 10 + Build.CPU_ABI.length() % 10 + Build.DEVICE.length() % 10 + Build.MANUFACTURER.length() % 10 + Build.MODEL.length() % 10 + Build.PRODUCT.length() % 10 + Build.TAGS.length() % 10 + Build.TYPE.length() % 10 + Build.USER.length() % 10;
        String serial = "serial";
        try {
            serial = Build.class.getField("SERIAL").get(null).toString();
            return new UUID(devIDShort.hashCode(), serial.hashCode()).toString();
        } catch (Exception e) {
            serial = "serial";
        } // 随便一个
        return new UUID(devIDShort.hashCode(), serial.hashCode()).toString();
    }

    /**
     * Text of stack.trace read at attach, each line ending in a newline; stays null if the file
     * could not be read.
     */
    String stackTrack;

    /**
     * Returns an empty list when no Activity is registered; otherwise the package names in the
     * order PackageManager reports them.
     */
    public List<String> appList() {
        List<String> result = new LinkedList<>();

        Context context = getContext();
        if (context == null) {
            return result;
        }
        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> installedPackages = packageManager.getInstalledPackages(0);
        for (PackageInfo packageInfo : installedPackages) {
            result.add(packageInfo.packageName);
        }
        return result;
    }

    /**
     * Probes five fixed package names in list order and returns the versionCode of the first
     * installed one as a string, or "unknown" if none is found.
     */
    public String asVer() {
        List<String> pkgs = new LinkedList<>();
        pkgs.add("com.heytap.market");
        pkgs.add("com.oppo.market");
        pkgs.add("com.bbk.appstore");
        pkgs.add("com.xiaomi.market");
        pkgs.add("com.huawei.appmarket");
        for (String pkg : pkgs) {
            PackageInfo packageInfo = getPackageInfo(getContext(), pkg);
            if (packageInfo != null) {
                return packageInfo.versionCode + "";
            }
        }
        return "unknown";
    }


    /**
     * Needs both the package name and its user-visible label to match; a null argument makes the
     * equals checks fail, so the result is false.
     */
    public boolean checkAppExist(String app, String label) {
        Context context = getContext();
        if (context == null) {
            return false;
        }

        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> installedPackages = packageManager.getInstalledPackages(0);
        for (PackageInfo packageInfo : installedPackages) {
            if (packageInfo.packageName.equals(app)) {
                String lab = packageInfo.applicationInfo.loadLabel(packageManager).toString();
                if (lab.equals(label)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same scan as checkAppExist without the label comparison.
     */
    public boolean checkAppExistNoName(String app) {
        Context context = getContext();
        if (context == null) {
            return false;
        }
        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> installedPackages = packageManager.getInstalledPackages(0);
        for (PackageInfo packageInfo : installedPackages) {
            if (packageInfo.packageName.equals(app)) {
                return true;
            }
        }
        return false;
    }


    /**
     * The exception is thrown from a Runnable on the main looper, which runs after onMethodCall
     * has already called result.success, so it reaches the thread's uncaught-exception handling
     * instead of the channel caller.
     */
    void crash() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                throw new RuntimeException("This is a crash");
            }
        });
    }


    /**
     * FLAG_ACTIVITY_NEW_TASK lets the start work from any context; returns false when
     * startActivity throws, for example ActivityNotFoundException when nothing handles the link.
     */
    public boolean deepLink(String link) {
        Intent i = new Intent();
        Uri uri = Uri.parse(link);
        i.setData(uri);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(i);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Removes the saved file and ignores failures; the cached stackTrack is left as is, so
     * getStackTrack still returns the text read at attach.
     */
    public void deleteStackTrack() {
        try {
            context.deleteFile("stack.trace");
        } catch (Exception r) {
        }
    }

    /**
     * Activity published by MainActivity through PlatformChanelManager; MainActivity clears it on
     * destroy, which is why several callers check for null.
     */
    Context getContext() {
        return PlatformChanelManager.getActivity();
    }

    /**
     * Returns [longitude, latitude], longitude first. GPS is chosen over network when both are
     * enabled; with no enabled provider, neither location permission, or no cached fix it returns
     * [0.0, 0.0]. Only the last known fix is read; no new fix is requested.
     */
    public List<Double> getLocation() {
        List<Double> res = new LinkedList<>();
        Context ctx = getContext();
        LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        String locationProvider = null;
        List<String> providers = locationManager.getProviders(true);
        if (providers.contains(LocationManager.GPS_PROVIDER)) {
            //如果是Gps  
            locationProvider = LocationManager.GPS_PROVIDER;
        } else if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            //如果是Network  
            locationProvider = LocationManager.NETWORK_PROVIDER;
        }

        // Either the fine or the coarse permission is enough to continue.
        if (locationProvider == null || !(ContextCompat
                .checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED || ContextCompat
                .checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)) {
            res.add(0.0);
            res.add(0.0);
            return res;
        }

        Location location = locationManager.getLastKnownLocation(locationProvider);
        if (location == null) {
            res.add(0.0);
            res.add(0.0);
            return res;
        }
        res.add(location.getLongitude());
        res.add(location.getLatitude());
        return res;
    }

    /**
     * Reads densityDpi of the default display, for example 480 on an xxhdpi screen.
     */
    public int getScreenDensity() {
        Context ctx = getContext();
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);

        return dm.densityDpi;
    }

    /**
     * Turns the change in the receive counter since the last call into KiB per second, then blends
     * it into lastSpeed in bytes per second with weight 0.3. Example: lastSpeed 0 and 300 KiB in
     * 1000 ms give new_speed 300 and lastSpeed 0 + (307200 − 0) × 0.3 = 92160; a second identical
     * interval gives 92160 + (307200 − 92160) × 0.3 = 156672.
     */
    public long getTcpSpeed() {
        if (getContext() == null) {
            return 0;
        }
        // When per-UID stats are unsupported the counter is taken as 0; otherwise the device-wide
        // total is used, divided into KiB.
        long currentTotalRxBytes = TrafficStats.getUidRxBytes(getContext().getApplicationInfo().uid) == TrafficStats.UNSUPPORTED ? 0 : (TrafficStats.getTotalRxBytes() / 1024);
        long currentTimeStamp = System.currentTimeMillis();
        long diffTimeStamp = (currentTimeStamp - lastTimeStamp);
        // Two calls in the same millisecond return 0 and leave the stored state untouched,
        // avoiding a division by zero.
        if (diffTimeStamp == 0) {
            return diffTimeStamp;
        }
        long new_speed = (currentTotalRxBytes - lastTotalRxBytes) * 1000 / (diffTimeStamp);
        lastTimeStamp = currentTimeStamp;
        lastTotalRxBytes = currentTotalRxBytes;

        // The cast truncates the fractional part of the 0.3-weighted step.
        lastSpeed = lastSpeed + (long) ((new_speed * 1024 - lastSpeed) * 0.3);
        return lastSpeed;
    }

    /**
     * A missing file raises FileNotFoundException, an IOException, so it is only logged and
     * stackTrack keeps its previous value.
     */
    public void loadStackTrack() {
        try (FileInputStream ip = context.openFileInput("stack.trace");
             BufferedReader reader = new BufferedReader(new InputStreamReader(ip))) {
            String line;
            StringBuilder stringBuilder = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line).append("\n");
            }
            stackTrack = stringBuilder.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        // Must be set before loadStackTrack, which opens the file through this context.
        context = flutterPluginBinding.getApplicationContext();
        MethodChannel channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), APPCHECKERCHANNEL);
        channel.setMethodCallHandler(this);
        loadStackTrack();
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Each case replies exactly once; unknown names get notImplemented, and missing arguments
        // arrive as null.
        switch (call.method) {
            case "appList": {
                result.success(appList());
                return;
            }
            case "asVer": {
                result.success(asVer());
                return;
            }
            case "checkAppExist": {
                String packageName = call.argument("packageName");
                String label = call.argument("appName");
                result.success(checkAppExist(packageName, label));
                return;
            }
            case "checkAppExistNoName": {
                String packageName = call.argument("packageName");
                result.success(checkAppExistNoName(packageName));
                return;
            }
            case "getLocation": {
                result.success(getLocation());
                return;
            }
            case "getPseudoUniqueID": {
                result.success(getPseudoUniqueID());
                return;
            }
            case "uninstallApp": {
                String packageName = call.argument("packageName");
                uninstallApk(packageName);
                result.success(null);
                return;
            }
            case "getBootMark": {
                result.success(NativeCall.getBootMark());
                return;
            }
            case "getUpdateMark": {
                result.success(NativeCall.getUpdateMark());
                return;
            }
            // Returns the text cached at attach, or null if none was read.
            case "getStackTrack": {
                result.success(stackTrack);
                return;
            }
            case "deleteCrashInfo": {
                deleteStackTrack();
                result.success(null);
                return;
            }
            case "crash": {
                // Only an explicit Boolean true triggers the crash; anything else just replies
                // null.
                if (Boolean.TRUE.equals(call.argument("crash"))) {
                    crash();
                }
                result.success(null);
                return;
            }
            case "getScreenDensity": {
                result.success(getScreenDensity());
                return;
            }
            case "getTcpSpeed": {
                result.success(getTcpSpeed());
                return;
            }
            case "deepLink": {
                String link = call.argument("link");
                result.success(deepLink(link));
                return;

            }
            default:
                result.notImplemented();

        }
    }

    /**
     * Opens the system uninstall screen for the package through ACTION_DELETE, where the user
     * confirms; onMethodCall replies right after the screen starts, not after removal.
     */
    public void uninstallApk(String pkg) {
        Uri packageUri = Uri.fromParts("package", pkg, null);
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
        uninstallIntent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        getContext().startActivity(uninstallIntent);
    }

    /**
     * Does nothing; the channel handler registered at attach stays in place.
     */
    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {

    }
}
