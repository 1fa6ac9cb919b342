/*
 * One past weather record read by Gson: a date-time string, a forecast string, temperature, wind
 * direction and wind speed. The numbers are boxed Integers, so a missing or null value stays null
 * instead of becoming 0.
 */
package se.jalrerex.climendo.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class HistoryData {

    /**
     * Kept as the raw string from the JSON; no parsing happens here.
     */
    @Expose
    @SerializedName("date_time")
    private String mDateTime;

    @Expose
    @SerializedName("wind_speed")
    private Integer mWindSpeed;

    @Expose
    @SerializedName("forecast")
    private String mForecast;

    @Expose
    @SerializedName("wind_direction")
    private String mWindDirection;

    @Expose
    @SerializedName("temperature")
    private Integer mTemperature;

    public String getDateTime() {
        return mDateTime;
    }

    public String getForecast() {
        return mForecast;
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
