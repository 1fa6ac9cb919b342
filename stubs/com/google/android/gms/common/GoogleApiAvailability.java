// Stand-in for com.google.android.gms.common.GoogleApiAvailability (Google Play services base).
// The Play services app is the host of this check and is not part of this build, so the app's
// own location stand-in (ReactiveLocationProvider over LocationManager) is always available.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    private static int status = ConnectionResult.SUCCESS;

    /**
     * For tests only: the status the check answers, as on a device whose Play services are
     * missing (1), need an update (2), are disabled (3) or invalid (9), or another error.
     */
    public static void setStatus(final int statusCode) {
        status = statusCode;
    }

    public int isGooglePlayServicesAvailable(final Context context) {
        return status;
    }

    /**
     * As in Play services: missing, outdated, disabled or invalid services can be resolved by the
     * user (by installing or enabling them); other errors cannot.
     */
    public boolean isUserResolvableError(final int errorCode) {
        return errorCode == 1 || errorCode == 2 || errorCode == 3 || errorCode == 9;
    }

    public Dialog getErrorDialog(final Activity activity, final int errorCode, final int requestCode,
                                 final DialogInterface.OnCancelListener cancelListener) {
        return new AlertDialog.Builder(activity)
                .setMessage(getErrorString(errorCode))
                .setOnCancelListener(cancelListener)
                .create();
    }

    public String getErrorString(final int errorCode) {
        return errorCode == ConnectionResult.SUCCESS ? "SUCCESS" : "UNKNOWN_ERROR_CODE(" + errorCode + ")";
    }
}
