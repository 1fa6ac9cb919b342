/*
 * Holds the single URL string Gson reads from "friendly_url", or null when the response lacks it.
 */
package se.jalrerex.climendo.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FriendlyData {

    @Expose
    @SerializedName("friendly_url")
    private String mFriendlyUrl;

    public String getFriendlyUrl() {
        return mFriendlyUrl;
    }
}
