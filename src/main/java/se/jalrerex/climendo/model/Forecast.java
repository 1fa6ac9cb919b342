/*
 * One provider's forecast for a date and period of day. Gson fills the annotated fields from JSON,
 * and the class implements Parcelable so it can be written to and rebuilt from an Android Parcel.
 * writeToParcel and the private Parcel constructor walk the same fields in the same order, and
 * CREATOR hands that constructor to the framework. Four fields stay out of the parcel: the
 * disabled fields object and the three values callers set through setters. After a round trip, the
 * first three of these are null and the flag is false.
 */
package se.jalrerex.climendo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Forecast implements Parcelable {

    @Expose
    @SerializedName("for_date")
    private String mForDate;

    @Expose
    @SerializedName("for_period_of_day")
    private String mForPeriodOfDay;

    @Expose
    @SerializedName("forecast")
    private String mForecast;

    @Expose
    @SerializedName("forecast_source")
    private Integer mForecastSource;

    @Expose
    @SerializedName("forecast_type")
    private String mForecastType;

    @Expose
    @SerializedName("forecasted_at")
    private String mForecastedAt;

    @Expose
    @SerializedName("forecasted_on")
    private String mForecastedOn;

    @Expose
    @SerializedName("id")
    private Long mId;

    @Expose
    @SerializedName("location")
    private Integer mLocation;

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
    @SerializedName("url")
    private String mUrl;

    @Expose
    @SerializedName("wind_direction")
    private String mWindDirection;

    @Expose
    @SerializedName("wind_speed")
    private Integer mWindSpeed;

    /**
     * Declared as Object so that Gson builds whatever the JSON holds here, such as a map, list,
     * string, number or null.
     */
    @Expose
    @SerializedName("disabled_fields")
    private Object mDisabledFields;

    @Expose
    @SerializedName("nodata")
    private String mNoData;

    /**
     * These are not mapped from JSON and not written to the parcel; callers fill them after
     * parsing.
     */
    private String mProvider;
    private String mFormattedDate;
    private boolean mIsComparisonAllowed;

    public Forecast() {
    }

    /**
     * Each read takes the next value from the parcel, so the order here must match writeToParcel
     * field for field. A new field has to be added at the same place in both methods.
     */
    private Forecast(Parcel in) {
        mForDate = in.readString();
        mForPeriodOfDay = in.readString();
        mForecast = in.readString();
        // The other boxed fields come back non-null. A null written as -1 reads back as -1, the
        // same as a stored -1.
        mForecastSource = in.readInt();
        mForecastType = in.readString();
        mForecastedAt = in.readString();
        mForecastedOn = in.readString();
        mId = in.readLong();
        mLocation = in.readInt();
        // Precipitation, temperature and wind speed, which are shown, come back null when null.
        mPrecipitation = (Double) in.readValue(Double.class.getClassLoader());
        mProbability = in.readInt();
        mTemperature = (Integer) in.readValue(Integer.class.getClassLoader());
        mUrl = in.readString();
        mWindDirection = in.readString();
        mWindSpeed = (Integer) in.readValue(Integer.class.getClassLoader());
        mNoData = in.readString();
    }

    /** Static field used to regenerate object, individually or as arrays */
    public static final Parcelable.Creator<Forecast> CREATOR = new Parcelable.Creator<Forecast>() {
        public Forecast createFromParcel(Parcel in) {
            return new Forecast(in);
        }

        public Forecast[] newArray(int size) {
            return new Forecast[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null, so the string fields need no placeholder value.
        dest.writeString(mForDate);
        dest.writeString(mForPeriodOfDay);
        dest.writeString(mForecast);
        // Parcel primitives cannot hold null, so the other boxed fields are written as -1 when
        // null.
        dest.writeInt(mForecastSource == null ? -1 : mForecastSource);
        dest.writeString(mForecastType);
        dest.writeString(mForecastedAt);
        dest.writeString(mForecastedOn);
        dest.writeLong(mId == null ? -1 : mId);
        dest.writeInt(mLocation == null ? -1 : mLocation);
        dest.writeValue(mPrecipitation);
        dest.writeInt(mProbability == null ? -1 : mProbability);
        // writeValue records the value's type along with it, which lets readValue in the
        // constructor return null for a null temperature, where writeInt could not.
        dest.writeValue(mTemperature);
        dest.writeString(mUrl);
        dest.writeString(mWindDirection);
        dest.writeValue(mWindSpeed);
        dest.writeString(mNoData);
    }

    public Object getDisabledFields() {
        return mDisabledFields;
    }

    public String getForDate() {
        return mForDate;
    }

    /**
     * This and setForPeriodOfDay are the only setters on JSON-mapped fields; every other mapped
     * field stays as parsed.
     */
    public void setForDate(String forDate) {
        mForDate = forDate;
    }

    public String getForPeriodOfDay() {
        return mForPeriodOfDay;
    }

    public void setForPeriodOfDay(String forPeriodOfDay) {
        mForPeriodOfDay = forPeriodOfDay;
    }

    public String getForecast() {
        return mForecast;
    }

    public Integer getForecastSource() {
        return mForecastSource;
    }

    public String getForecastType() {
        return mForecastType;
    }

    public String getForecastedAt() {
        return mForecastedAt;
    }

    public String getForecastedOn() {
        return mForecastedOn;
    }

    public Long getId() {
        return mId;
    }

    public Integer getLocation() {
        return mLocation;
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

    public String getUrl() {
        return mUrl;
    }

    public String getWindDirection() {
        return mWindDirection;
    }

    public Integer getWindSpeed() {
        return mWindSpeed;
    }

    public String getNoData() {
        return mNoData;
    }

    public String getProvider() {
        return mProvider;
    }

    public void setProvider(String provider) {
        mProvider = provider;
    }

    public String getFormattedDate() {
        return mFormattedDate;
    }

    public void setFormattedDate(String formattedDate) {
        mFormattedDate = formattedDate;
    }

    /**
     * False until setComparisonAllowed is called, and false again after a parcel round trip.
     */
    public boolean isComparisonAllowed() {
        return mIsComparisonAllowed;
    }

    public void setComparisonAllowed(boolean comparisonAllowed) {
        mIsComparisonAllowed = comparisonAllowed;
    }
}
