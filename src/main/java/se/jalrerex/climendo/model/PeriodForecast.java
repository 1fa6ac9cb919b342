/*
 * Mutable holder for one period's forecast values, built by code rather than by Gson since it has
 * no JSON annotations. The no-arg constructor leaves every field null for the setters to fill,
 * while the seven-argument one sets all fields but the day indicator. createForecastList returns a
 * fixed list of four sample entries.
 */
package se.jalrerex.climendo.model;

import java.util.ArrayList;
import java.util.List;

public class PeriodForecast {

    private String mPeriod;
    private Integer mTemperature;
    private String mForecast;
    private Double mPrecipitation;
    private String mWindDirection;
    private Integer mWindSpeed;
    private Integer mProbability;
    private Integer mDayIndicator;

    public PeriodForecast() {
    }

    /**
     * The arguments are primitives that are autoboxed into the fields, so this constructor never
     * leaves those seven fields null. mDayIndicator stays null until setDayIndicator is called.
     */
    public PeriodForecast(String period, int temperature, String forecast, double precipitation, String windDirection, int windSpeed, int probability) {
        mPeriod = period;
        mTemperature = temperature;
        mForecast = forecast;
        mPrecipitation = precipitation;
        mWindDirection = windDirection;
        mWindSpeed = windSpeed;
        mProbability = probability;
    }

    public String getPeriod() {
        return mPeriod;
    }

    public void setPeriod(String period) {
        mPeriod = period;
    }

    public Integer getTemperature() {
        return mTemperature;
    }

    public void setTemperature(Integer temperature) {
        mTemperature = temperature;
    }

    public String getForecast() {
        return mForecast;
    }

    public void setForecast(String forecast) {
        mForecast = forecast;
    }

    public Double getPrecipitation() {
        return mPrecipitation;
    }

    public void setPrecipitation(Double precipitation) {
        mPrecipitation = precipitation;
    }

    public String getWindDirection() {
        return mWindDirection;
    }

    public void setWindDirection(String windDirection) {
        this.mWindDirection = windDirection;
    }

    public Integer getWindSpeed() {
        return mWindSpeed;
    }

    public void setWindSpeed(Integer windSpeed) {
        mWindSpeed = windSpeed;
    }

    public Integer getProbability() {
        return mProbability;
    }

    public void setProbability(Integer probability) {
        mProbability = probability;
    }

    public Integer getDayIndicator() {
        return mDayIndicator;
    }

    public void setDayIndicator(Integer dayIndicator) {
        this.mDayIndicator = dayIndicator;
    }

    /**
     * Builds a new ArrayList on each call, so a caller may change it freely. The entries run six
     * hours apart from 02:00 to 20:00. Temperatures are 12, 16, 19 and 17, wind speeds rise 2, 3,
     * 5, 7, and probabilities fall from 3 to 0. All four share forecast "1" and precipitation 0.2.
     */
    public static List<PeriodForecast> createForecastList() {
        List<PeriodForecast> forecastList = new ArrayList<>();

        forecastList.add(new PeriodForecast("02:00", 12, "1", 0.2, "0", 2, 3));
        forecastList.add(new PeriodForecast("08:00", 16, "1", 0.2, "1", 3, 2));
        forecastList.add(new PeriodForecast("14:00", 19, "1", 0.2, "2", 5, 1));
        forecastList.add(new PeriodForecast("20:00", 17, "1", 0.2, "3", 7, 0));

        return forecastList;
    }
}
