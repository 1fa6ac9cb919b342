/*
 * One location entry read by Gson: a distance, a name and a location id. Each field is a boxed or
 * reference type, so it stays null when its key is missing.
 */
package se.jalrerex.climendo.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LocationData {

    @Expose
    @SerializedName("distance")
    private Integer mDistance;

    @Expose
    @SerializedName("name")
    private String mName;

    @Expose
    @SerializedName("location_id")
    private Integer mLocationId;

    public LocationData() {
    }

    public Integer getDistance() {
        return mDistance;
    }

    public Integer getLocationId() {
        return mLocationId;
    }

    public String getName() {
        return mName;
    }
}
