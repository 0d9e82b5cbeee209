package com.calverel.android.sermons.service_chromecast;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import roboguice.util.Ln;

/**
 * Google Play services checks and running-service lookups for casting.
 */
public class saChromecastUtil {

    /**
     * True when Google Play services is installed and new enough for casting.
     */
    public static boolean checkForGooglePlayServices(Context context) {
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        Ln.d("Google Play services availability = " + result);
        return result == ConnectionResult.SUCCESS;
    }

    /**
     * The installed Google Play services version code, or 0 when it is not installed.
     */
    public static int getGMSVersion(Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_PACKAGE, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Shows Google Play services' own dialog asking for an update.
     */
    public static void warnVersionTooOld(Activity activity) {
        GooglePlayServicesUtil.getErrorDialog(ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED, activity, 0).show();
    }

    public static boolean isChromecastServiceRunning(Context context) {
        return findService(context, saChromecastService.class) != null;
    }

    public static boolean isChromecastDiscoverServiceRunning(Context context) {
        return findService(context, saChromecastDiscoverService.class) != null;
    }

    /**
     * Name of the process the running saChromecastService lives in, or null when none runs.
     */
    public static String getProcessForChromecastService(Context context) {
        ActivityManager.RunningServiceInfo service = findService(context, saChromecastService.class);
        return service == null ? null : service.process;
    }

    private static ActivityManager.RunningServiceInfo findService(Context context, Class<?> cls) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (cls.getName().equals(service.service.getClassName())) {
                return service;
            }
        }
        return null;
    }
}
