// Stand-in for com.google.android.gms.location.LocationSettingsResult (Google Play services
// location): the outcome of a location settings check.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Status;

public final class LocationSettingsResult {

    private final Status status;

    public LocationSettingsResult(final Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
