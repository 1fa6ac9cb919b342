/*
 * Gson unwraps a JSON response whose "objects" array holds items that each wrap a "data" object
 * carrying a "freeadsurl" string. Callers reach the URL by walking getDataList, then
 * getFreeAdSpaceData, then getFreeAdsUrl.
 */
package se.jalrerex.climendo.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FreeAdSpaceDataEnvelope {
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
     * One element of the "objects" array; "data" is its only mapped key.
     */
    public class Data {
        @SerializedName("data")
        @Expose
        private FreeAdSpaceData mFreeAdSpaceData;

        public FreeAdSpaceData getFreeAdSpaceData() {
            return mFreeAdSpaceData;
        }

        public class FreeAdSpaceData {
            @SerializedName("freeadsurl")
            @Expose
            private String mFreeAdsUrl;

            /**
             * Null if "freeadsurl" was absent.
             */
            public String getFreeAdsUrl() {
                return mFreeAdsUrl;
            }
        }
    }
}
