/*
 * Gson envelope that wraps the "objects" list of LocationData with paging details under "meta".
 * Only the list has a getter.
 */
package se.jalrerex.climendo.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Location data
 */
public class LocationDataEnvelope {

    @Expose
    @SerializedName("objects")
    private List<LocationData> mLocationDataList;

    @Expose
    @SerializedName("meta")
    private Meta mMeta;

    public List<LocationData> getLocationDataList() {
        return mLocationDataList;
    }
}
