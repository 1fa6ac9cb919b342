/*
 * Gson maps a JSON response's "objects" array into a list of HourlyData; the "meta" object is read
 * but has no getter.
 */
package se.jalrerex.climendo.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class HourlyDataEnvelope {
    @SerializedName("meta")
    @Expose
    private Meta mMeta;
    @SerializedName("objects")
    @Expose
    private List<HourlyData> mHourlyList;

    public List<HourlyData> getHourlyList() {
        return mHourlyList;
    }
}
