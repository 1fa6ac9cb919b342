/*
 * Gson model for an accuracy response, where the top-level "results" object becomes AccuracyResult
 * and "city" becomes an integer id. AccuracyResult carries a status, start and end dates kept as
 * raw strings, and two lists. Each list entry pairs a 1-day and a 5-day AccuResult. Temperature
 * and WindSpeed have the same shape, so a reader can walk both lists the same way. Only
 * deserialization sets the fields, so every getter returns null for a missing key.
 */
package se.jalrerex.climendo.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

public class AccuracyData {

    @Expose
    @SerializedName("results")
    private AccuracyResult mResult;

    @Expose
    @SerializedName("city")
    private Integer mCityId;

    public AccuracyData() {
    }

    /**
     * Returns null when the response has no "results" object, so callers check it before reading
     * the lists.
     */
    public AccuracyResult getResult() {
        return mResult;
    }

    public class AccuracyResult {

        @Expose
        @SerializedName("status")
        private String mStatus;

        @Expose
        @SerializedName("temperature")
        private List<Temperature> mTemperatureList;

        @Expose
        @SerializedName("wind_speed")
        private List<WindSpeed> mWindSpeedList;

        @Expose
        @SerializedName("end_date")
        private String mEndDate;

        @Expose
        @SerializedName("start_date")
        private String mStartDate;

        public String getStatus() {
            return mStatus;
        }

        /**
         * An empty JSON array gives an empty list, while a missing or null key gives null.
         */
        public List<Temperature> getTemperatureList() {
            return mTemperatureList;
        }

        public List<WindSpeed> getWindSpeedList() {
            return mWindSpeedList;
        }

        public String getEndDate() {
            return mEndDate;
        }

        public String getStartDate() {
            return mStartDate;
        }

        public class Temperature {

            @Expose
            @SerializedName("1-day forecast")
            private AccuResult mResult1Day;

            @Expose
            @SerializedName("5-day forecast")
            private AccuResult mResult5Day;

            public AccuResult getResult1Day() {
                return mResult1Day;
            }

            public AccuResult getResult5Day() {
                return mResult5Day;
            }
        }

        public class WindSpeed {

            @Expose
            @SerializedName("1-day forecast")
            private AccuResult mResult1Day;

            @Expose
            @SerializedName("5-day forecast")
            private AccuResult mResult5Day;

            public AccuResult getResult1Day() {
                return mResult1Day;
            }

            public AccuResult getResult5Day() {
                return mResult5Day;
            }
        }

        public class StatForecastMap {
            private Map<String, AccuResult> mStatResultMap;
        }
    }
}
