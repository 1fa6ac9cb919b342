// Stand-in for com.google.android.gms.common.api.Status (Google Play services base): a status
// code, its message and, when the user can fix the cause, an Intent that opens the screen to do so.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public final class Status {

    private final int statusCode;
    private final String statusMessage;
    private final Intent resolution;

    public Status(final int statusCode, final String statusMessage, final Intent resolution) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        this.resolution = resolution;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    /**
     * Opens the resolution screen; its result reaches the activity's onActivityResult with
     * requestCode.
     */
    public void startResolutionForResult(final Activity activity, final int requestCode)
            throws IntentSender.SendIntentException {
        if (resolution == null) {
            throw new IntentSender.SendIntentException("No resolution for status " + statusCode);
        }
        try {
            activity.startActivityForResult(resolution, requestCode);
        } catch (android.content.ActivityNotFoundException e) {
            throw new IntentSender.SendIntentException(e);
        }
    }
}
