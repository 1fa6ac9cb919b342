/*
 * Gson maps a JSON response with "meta" and "objects" keys into this envelope; only the "objects"
 * array, as AccuracyData items, is exposed.
 */
package se.jalrerex.climendo.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AccuracyDataEnvelope {
    @SerializedName("meta")
    @Expose
    private Meta mMeta;
    @SerializedName("objects")
    @Expose
    private List<AccuracyData> mAccuracyDataList;

    /**
     * Null if the response lacked "objects", since Gson leaves the field unset.
     */
    public List<AccuracyData> getAccuracyDataList() {
        return mAccuracyDataList;
    }
}
