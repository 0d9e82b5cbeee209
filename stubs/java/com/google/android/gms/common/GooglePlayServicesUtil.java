// Stand-in for Google Play services' GooglePlayServicesUtil: checks that the Play services package
// is installed and new enough, and offers the dialog that gets it from the store. Not the real
// library.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public final class GooglePlayServicesUtil {
    public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";
    /** The lowest Play services version this client works with. */
    private static final int GOOGLE_PLAY_SERVICES_VERSION_CODE = 4452000;

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        try {
            int version = context.getPackageManager().getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0).versionCode;
            return version < GOOGLE_PLAY_SERVICES_VERSION_CODE
                    ? ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED : ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    /** A dialog that explains the error and opens the store page of Play services. */
    public static Dialog getErrorDialog(int errorCode, final Activity activity, final int requestCode) {
        String action = errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED ? "Update" : "Get";
        return new AlertDialog.Builder(activity)
                .setTitle(action + " Google Play services")
                .setMessage("This app won't run unless you " + action.toLowerCase() + " Google Play services.")
                .setPositiveButton(action, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivityForResult(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + GOOGLE_PLAY_SERVICES_PACKAGE)), requestCode);
                    }
                })
                .create();
    }
}
