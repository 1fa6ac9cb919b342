// Stand-in for com.google.android.gms.location.LocationRequest (Google Play services location):
// how often and how many location fixes are wanted. Defaults follow LocationRequest.create().
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    private long interval = 3600000L;
    private int numUpdates = Integer.MAX_VALUE;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(final int priority) {
        this.priority = priority;
        return this;
    }

    /**
     * Unlike Play services, which throws IllegalArgumentException for a negative interval, this
     * stub stores any value.
     */
    public LocationRequest setInterval(final long millis) {
        this.interval = millis;
        return this;
    }

    public LocationRequest setNumUpdates(final int numUpdates) {
        if (numUpdates <= 0) {
            throw new IllegalArgumentException("invalid numUpdates: " + numUpdates);
        }
        this.numUpdates = numUpdates;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public int getNumUpdates() {
        return numUpdates;
    }
}
