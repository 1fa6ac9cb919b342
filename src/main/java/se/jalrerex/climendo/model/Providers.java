/*
 * Forecasts from six fixed providers, each under its own JSON key, so Gson fills whichever keys
 * the response includes and leaves the rest null. The class is Parcelable by nesting.
 * writeToParcel writes each Forecast with writeParcelable, and the Parcel constructor reads them
 * back in the same order.
 */
package se.jalrerex.climendo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Providers data
 */
public class Providers implements Parcelable {

    @Expose
    @SerializedName("Climendo")
    private Forecast mClimendo;

    /**
     * This key contains a space, which no Java field name can hold, so the annotation supplies it.
     */
    @Expose
    @SerializedName("Dark Sky")
    private Forecast mDarkSky;

    @Expose
    @SerializedName("Foreca")
    private Forecast mForeca;

    @Expose
    @SerializedName("OWM")
    private Forecast mOwm;

    @Expose
    @SerializedName("Yr")
    private Forecast mYr;

    @Expose
    @SerializedName("wt360")
    private Forecast mWt360;

    public Forecast getClimendo() {
        return mClimendo;
    }

    public Forecast getDarkSky() {
        return mDarkSky;
    }

    public Forecast getForeca() {
        return mForeca;
    }

    public Forecast getOwm() {
        return mOwm;
    }

    public Forecast getYr() {
        return mYr;
    }

    public Forecast getWt360() {
        return mWt360;
    }

    public Providers(Parcel parcel) {
        // Read back what writeParcelable wrote, including class name and null markers
        mClimendo = parcel.readParcelable(Forecast.class.getClassLoader());
        mDarkSky = parcel.readParcelable(Forecast.class.getClassLoader());
        mForeca = parcel.readParcelable(Forecast.class.getClassLoader());
        mOwm = parcel.readParcelable(Forecast.class.getClassLoader());
        mYr = parcel.readParcelable(Forecast.class.getClassLoader());
        mWt360 = parcel.readParcelable(Forecast.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        // Returns 0 because the nested Forecast objects hold no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here fixes the read order in the constructor. A new provider must be added at
        // the same position in both, or later reads pick up the wrong Forecast.
        dest.writeParcelable(mClimendo, flags);
        dest.writeParcelable(mDarkSky, flags);
        dest.writeParcelable(mForeca, flags);
        dest.writeParcelable(mOwm, flags);
        dest.writeParcelable(mYr, flags);
        dest.writeParcelable(mWt360, flags);
    }

    /** Static field used to regenerate object, individually or as arrays */
    public static final Parcelable.Creator<Providers> CREATOR = new Parcelable.Creator<Providers>() {
        public Providers createFromParcel(Parcel parcel) {
            return new Providers(parcel);
        }

        public Providers[] newArray(int size) {
            return new Providers[size];
        }
    };
}
