// Stand-in for com.google.android.gms.location.LocationSettingsRequest (Google Play services
// location): the location requests whose settings are to be checked.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LocationSettingsRequest {

    private final List<LocationRequest> locationRequests;
    /**
     * Stored but never read here; in Play services it changes the settings dialog's wording for
     * apps that require location.
     */
    private final boolean alwaysShow;

    private LocationSettingsRequest(final List<LocationRequest> locationRequests, final boolean alwaysShow) {
        this.locationRequests = Collections.unmodifiableList(new ArrayList<>(locationRequests));
        this.alwaysShow = alwaysShow;
    }

    public static final class Builder {

        private final List<LocationRequest> locationRequests = new ArrayList<>();
        private boolean alwaysShow;

        public Builder addLocationRequest(final LocationRequest request) {
            locationRequests.add(request);
            return this;
        }

        public Builder setAlwaysShow(final boolean show) {
            alwaysShow = show;
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest(locationRequests, alwaysShow);
        }
    }
}
