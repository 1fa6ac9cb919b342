/*
 * Gson unwraps a JSON response whose "objects" array holds items that each wrap a "data" object
 * with a "friendly_url" string. Callers reach it by walking getDataList, then getFriendlyData,
 * then getFriendlyUrl.
 */
package se.jalrerex.climendo.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FriendlyDataEnvelope {
    @SerializedName("meta")
    @Expose
    private Meta mMeta;
    @SerializedName("objects")
    @Expose
    private List<Data> mDataList;

    public List<Data> getDataList() {
        return mDataList;
    }

    /**
     * One element of the "objects" array, with "data" as its only mapped key.
     */
    public class Data {
        @SerializedName("data")
        @Expose
        private FriendlyData mFriendlyData;

        public FriendlyData getFriendlyData() {
            return mFriendlyData;
        }

        public class FriendlyData {
            @SerializedName("friendly_url")
            @Expose
            private String mFriendlyUrl;

            /**
             * Null if "friendly_url" was absent.
             */
            public String getFriendlyUrl() {
                return mFriendlyUrl;
            }
        }
    }
}
