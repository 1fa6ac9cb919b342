/*
 * One hourly forecast entry read by Gson, with the same fields as HistoryData plus precipitation
 * and probability. Boxed types keep absent values null. Precipitation is a Double, so fractional
 * amounts such as 0.2 survive parsing.
 */
package se.jalrerex.climendo.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class HourlyData {

    @Expose
    @SerializedName("date_time")
    private String mDateTime;

    @Expose
    @SerializedName("forecast")
    private String mForecast;

    @Expose
    @SerializedName("precipitation")
    private Double mPrecipitation;

    @Expose
    @SerializedName("probability")
    private Integer mProbability;

    @Expose
    @SerializedName("temperature")
    private Integer mTemperature;

    @Expose
    @SerializedName("wind_direction")
    private String mWindDirection;

    @Expose
    @SerializedName("wind_speed")
    private Integer mWindSpeed;

    public String getDateTime() {
        return mDateTime;
    }

    /**
     * This is the only setter, so the date-time string is the one field a caller can replace after
     * parsing.
     */
    public void setDateTime(String dateTime) {
        mDateTime = dateTime;
    }

    public String getForecast() {
        return mForecast;
    }

    public Double getPrecipitation() {
        return mPrecipitation;
    }

    public Integer getProbability() {
        return mProbability;
    }

    public Integer getTemperature() {
        return mTemperature;
    }

    public String getWindDirection() {
        return mWindDirection;
    }

    public Integer getWindSpeed() {
        return mWindSpeed;
    }
}
