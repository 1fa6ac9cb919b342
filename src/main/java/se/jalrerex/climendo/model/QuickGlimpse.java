/*
 * Holds one day's weather summary as mutable fields: two day labels, a forecast text and the high
 * and low temperatures. The fields are filled either through the four-argument constructor or
 * through setters.
 */
package se.jalrerex.climendo.model;

import java.util.ArrayList;
import java.util.List;

public class QuickGlimpse {
    /**
     * Neither constructor sets this, so it stays null until setDay is called.
     */
    private String mDay;

    private String mDayInWeek;

    private String mForecast;

    /**
     * Boxed Integer, so both temperatures are null after the no-argument constructor until a
     * setter or the other constructor supplies them.
     */
    private Integer mHighestTemp;

    private Integer mLowestTemp;

    public QuickGlimpse() {
    }

    public QuickGlimpse(String mDayInWeek, String mForecast, Integer mHighestTemp, Integer mLowestTemp) {
        this.mDayInWeek = mDayInWeek;
        this.mForecast = mForecast;
        this.mHighestTemp = mHighestTemp;
        this.mLowestTemp = mLowestTemp;
    }

    public String getDayInWeek() {
        return mDayInWeek;
    }

    public void setDayInWeek(String mDayInWeek) {
        this.mDayInWeek = mDayInWeek;
    }

    public String getForecast() {
        return mForecast;
    }

    public void setForecast(String mForecast) {
        this.mForecast = mForecast;
    }

    public Integer getHighestTemp() {
        return mHighestTemp;
    }

    public void setHighestTemp(Integer mHighestTemp) {
        this.mHighestTemp = mHighestTemp;
    }

    public Integer getLowestTemp() {
        return mLowestTemp;
    }

    public void setLowestTemp(Integer mLowestTemp) {
        this.mLowestTemp = mLowestTemp;
    }

    public String getDay() {
        return mDay;
    }

    public void setDay(String mDay) {
        this.mDay = mDay;
    }

    public static List<QuickGlimpse> createWeatherList(int limit) {
        return new ArrayList<QuickGlimpse>();
    }

}
