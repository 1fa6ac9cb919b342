/*
 * Holds the single URL string Gson reads from "freeadsurl"; the getter returns null when the key
 * is absent.
 */
package se.jalrerex.climendo.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FreeAdSpaceData {

    @Expose
    @SerializedName("freeadsurl")
    private String mFreeAdsUrl;

    public String getFreeAdsUrl() {
        return mFreeAdsUrl;
    }
}
