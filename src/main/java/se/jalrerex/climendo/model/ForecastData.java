/*
 * Gson wrapper whose "forecast" key becomes Data: a map of string keys to Forecast objects, plus
 * day, period and probability values. Only Data is Parcelable. It writes the map first through the
 * WeatherViews helpers, then the three plain fields, and its Parcel constructor reads them back in
 * that order.
 */
package se.jalrerex.climendo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.LinkedTreeMap;

import java.util.Map;

import se.jalrerex.climendo.helper.WeatherViews;

/**
 * Forecast data
 */
public class ForecastData {

    @Expose
    @SerializedName("forecast")
    private Data mData;

    public ForecastData() {
    }

    public Data getData() {
        return mData;
    }

    public static class Data implements Parcelable {

        @Expose
        @SerializedName("data")
        private Map<String, Forecast> mProviders;

        @Expose
        @SerializedName("day")
        private String mDay;

        @Expose
        @SerializedName("period")
        private Integer mPeriod;

        @Expose
        @SerializedName("probability")
        private String mProbability;

        public Map<String, Forecast> getProviders() {
            return mProviders;
        }

        public void setProviders(Map<String, Forecast> providers) {
            this.mProviders = providers;
        }

        public String getDay() {
            return mDay;
        }

        public Integer getPeriod() {
            return mPeriod;
        }

        public String getProbability() {
            return mProbability;
        }

        private Data(Parcel in) {
            // A new instance always starts with mProviders null, so this always creates the map
            // that readParcelableMap fills. LinkedTreeMap keeps entries in insertion order.
            if (mProviders == null) {
                mProviders = new LinkedTreeMap<>();
            }
            WeatherViews.readParcelableMap(mProviders, in, Forecast.class);

            mDay = in.readString();
            mPeriod = in.readInt();
            mProbability = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The map goes first and the constructor reads it first; moving it would misalign day,
            // period and probability.
            WeatherViews.writeParcelableMap(mProviders, dest);

            dest.writeString(mDay);
            // writeInt unboxes mPeriod, so mPeriod must be non-null when the object is parcelled.
            dest.writeInt(mPeriod);
            dest.writeString(mProbability);
        }

        /** Static field used to regenerate object, individually or as arrays */
        public static final Parcelable.Creator<Data> CREATOR = new Parcelable.Creator<Data>() {
            public Data createFromParcel(Parcel parcel) {
                return new Data(parcel);
            }

            public Data[] newArray(int size) {
                return new Data[size];
            }
        };
    }
}
