/*
 * Gson model for a history response. "results" holds a status string and a "data" list of
 * HistoryData entries, while "city" gives an integer id that has no getter.
 */
package se.jalrerex.climendo.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class HistoricalData {

    @Expose
    @SerializedName("results")
    private HistoricalResult mResult;

    @Expose
    @SerializedName("city")
    private Integer mCityId;

    public HistoricalData() {
    }

    public HistoricalResult getResult() {
        return mResult;
    }

    public class HistoricalResult {

        @Expose
        @SerializedName("status")
        private String mStatus;

        @Expose
        @SerializedName("data")
        private List<HistoryData> mHistoryDataList;

        public String getStatus() {
            return mStatus;
        }

        /**
         * Null when "data" is missing; an empty JSON array gives an empty list.
         */
        public List<HistoryData> getHistoryDataList() {
            return mHistoryDataList;
        }

    }
}
