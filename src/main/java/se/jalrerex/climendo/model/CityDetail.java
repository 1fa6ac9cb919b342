/*
 * City record that Gson can fill from JSON or that code can build through the constructor. The
 * constructor sets every field except the object type and url, and those two stay null unless the
 * JSON carries them.
 */
package se.jalrerex.climendo.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CityDetail {

    @Expose
    @SerializedName("obj_type")
    private String mObjectType;

    @Expose
    @SerializedName("country")
    private String mCountry;

    @Expose
    @SerializedName("url")
    private String mUrl;

    @Expose
    @SerializedName("region")
    private String mRegion;

    /**
     * Maps the JSON key "id". It is kept apart from mCityId, which carries no JSON annotation and
     * is set by the constructor.
     */
    @Expose
    @SerializedName("id")
    private int mForecastCityId;

    private int mCityId;

    @Expose
    @SerializedName("name")
    private String mName;

    @Expose
    @SerializedName("ccode")
    private String mCountryCode;

    /**
     * The argument order is cityId first, then forecastCityId. Both are ints, so swapping them
     * still compiles.
     */
    public CityDetail(int cityId, int forecastCityId, String name, String region, String country, String countryCode) {
        mCityId = cityId;
        mForecastCityId = forecastCityId;
        mName = name;
        mRegion = region;
        mCountry = country;
        mCountryCode = countryCode;
    }

    public String getObjectType() {
        return mObjectType;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getCountry() {
        return mCountry;
    }

    public String getRegion() {
        return mRegion;
    }

    public int getForecastCityId() {
        return mForecastCityId;
    }

    public String getName() {
        return mName;
    }

    public int getCityId() {
        return mCityId;
    }
}
