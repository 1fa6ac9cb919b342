/*
 * Gson maps a JSON response with "meta" and "objects" keys into this envelope, exposing the
 * "objects" array as HistoricalData items.
 */
package se.jalrerex.climendo.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class HistoricalDataEnvelope {
    @SerializedName("meta")
    @Expose
    private Meta mMeta;

    @SerializedName("objects")
    @Expose
    private List<HistoricalData> mHistoricalDataList;

    /**
     * Null when the response has no "objects" key.
     */
    public List<HistoricalData> getHistoricalDataList() {
        return mHistoricalDataList;
    }
}
