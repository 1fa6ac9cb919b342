/*
 * Reads and writes app settings in the default shared preferences, with one key per setting. Unit
 * getters fall back to defaults chosen by two flags fixed at construction: whether the locale's
 * country counts as metric, and whether the device uses a 24-hour clock. A later locale or clock
 * change is therefore seen only by a new instance. Setters write with apply, which updates memory
 * at once and saves to disk in the background.
 */
package se.jalrerex.climendo.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

import java.util.Locale;
import java.util.MissingResourceException;

import org.joda.time.DateTime;

import timber.log.Timber;

public class PreferenceStore {

	private static final String TAG = "d";

	private SharedPreferences preferences;
	private boolean metric;
	private boolean use24HourClock;

	public PreferenceStore(Context context) {
		this.preferences = PreferenceManager.getDefaultSharedPreferences(context);

		Locale locale = Locale.getDefault();

		try {
			// Only the US and the country with ISO3 code mmr count as non-metric; if the locale
			// has no ISO3 country code, metric is assumed.
			metric = !(locale.getISO3Country().equalsIgnoreCase(Locale.US.getISO3Country()) || locale.getISO3Country()
					.equalsIgnoreCase("mmr"));
		} catch (MissingResourceException e) {
			metric = true;
			Timber.e(e);
		}

		use24HourClock = DateFormat.is24HourFormat(context);
	}

	public boolean isGpsRequired() {
		return preferences.getBoolean("key.gps.required", true);
	}

	public void setGpsRequired(boolean required) {
		preferences.edit().putBoolean("key.gps.required", required).apply();
	}

	public void setTemperatureUnit(Integer temperatureUnit) {
		// The Integer is unboxed for putInt, so null cannot be stored.
		preferences.edit().putInt("key.unit.temperature", temperatureUnit).apply();
	}

	public Integer getTemperatureUnit() {

		// A stored value always wins; the metric flag only picks the default, here 1 or 2.
		if (metric) {
			return preferences.getInt("key.unit.temperature", 1);
		}

		return preferences.getInt("key.unit.temperature", 2);
	}

	public void setTimeFormat(Integer timeFormat) {
		preferences.edit().putInt("key.unit.time.format", timeFormat).apply();
	}

	public Integer getTimeFormat() {

		if (use24HourClock) {
			return preferences.getInt("key.unit.time.format", 4);
		}

		return preferences.getInt("key.unit.time.format", 3);
	}

	public void setWindSpeedUnit(Integer windUnit) {
		preferences.edit().putInt("key.unit.wind.speed", windUnit).apply();
	}

	public Integer getWindSpeedUnit() {

		if (metric) {
			return preferences.getInt("key.unit.wind.speed", 5);
		}

		return preferences.getInt("key.unit.wind.speed", 7);
	}

	public void setPrecipitationUnit(Integer precipitationUnit) {
		preferences.edit().putInt("key.unit.precipitation", precipitationUnit).apply();
	}

	public Integer getPrecipitationUnit() {

		if (metric) {
			return preferences.getInt("key.unit.precipitation", 9);
		}

		return preferences.getInt("key.unit.precipitation", 10);
	}

	public void setServerMessageDate(String serverMessageDate) {
		preferences.edit().putString("key.server.message.date", serverMessageDate).apply();
	}

	public String getServerMessageDate() {
		return preferences.getString("key.server.message.date", null);
	}

	public void setEnterBackgroundTime(DateTime dateTime) {
		preferences.edit().putLong("key.enter.background.datetime", dateTime.getMillis()).apply();
	}

	public DateTime getEnterBackgroundTime() {
		// With nothing stored this is 0, so the result is the Unix epoch instant.
		long millis = preferences.getLong("key.enter.background.datetime", 0);
		return new DateTime(millis);
	}
}
