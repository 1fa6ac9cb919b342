package se.jalrerex.climendo.model;

/**
 * Plain holder for the texts of a period list header: the date and the day's sunrise and sunset
 * times. All three are null until set.
 */
public class HeaderForecast {
    private String mDate;

    private String mSunriseTime;

    private String mSunsetTime;

    public HeaderForecast() {
    }

    public String getDate() {
        return mDate;
    }

    public String getSunriseTime() {
        return mSunriseTime;
    }

    public String getSunsetTime() {
        return mSunsetTime;
    }
}
