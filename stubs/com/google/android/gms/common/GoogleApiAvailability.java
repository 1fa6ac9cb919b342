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

    public int isGooglePlayServicesAvailable(final Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * There is no Play services app to install or update here, so no error can be resolved.
     */
    public boolean isUserResolvableError(final int errorCode) {
        return false;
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
