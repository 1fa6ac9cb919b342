/*
 * Gson maps a JSON response's "meta" object and "objects" array into this envelope, and callers
 * read both the Meta and the ForecastData list.
 */
package se.jalrerex.climendo.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ForecastDataEnvelope {
    @SerializedName("meta")
    @Expose
    private Meta mMeta;
    @SerializedName("objects")
    @Expose
    private List<ForecastData> mForecastList;

    public Meta getMeta() {
        return mMeta;
    }

    /**
     * Null when the JSON has no "objects" key.
     */
    public List<ForecastData> getForecastList() {
        return mForecastList;
    }
}
