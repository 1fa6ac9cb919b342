/*
 * Holds one accuracy figure that Gson fills from the JSON keys "percent" and "providers". Nothing
 * else sets the fields, so each getter returns null when its key is missing.
 */
package se.jalrerex.climendo.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AccuResult {

    @Expose
    @SerializedName("percent")
    private Float mPercent;

    @Expose
    @SerializedName("providers")
    private List<String> mProviders;

    public AccuResult() {
    }

    public Float getPercent() {
        return mPercent;
    }

    public List<String> getProviders() {
        return mProviders;
    }
}
