/*
 * Turns raw forecast values into the text and icons the weather screens show, and adds a few
 * general utilities. Icon helpers build drawable resource names from ids and fall back to a "0"
 * variant when a lookup fails. The show methods write into a TextView and read the user's unit or
 * time-format code from the PreferenceStore on each call, converting metric inputs where needed.
 * Date helpers parse fixed Joda patterns and assemble labels from string resources. The save
 * helpers copy city data into new entities and pass them to the WeatherRepository; the remaining
 * methods cover map parceling, ordered map insertion, prompt flags, billing code text and
 * disposal.
 */
package se.jalrerex.climendo.helper;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeFieldType;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

import io.reactivex.disposables.Disposable;
import timber.log.Timber;

import se.jalrerex.climendo.ClimendoApplication;
import se.jalrerex.climendo.dao.CurrentEntity;
import se.jalrerex.climendo.dao.FavouriteEntity;
import se.jalrerex.climendo.dao.RecentEntity;
import se.jalrerex.climendo.model.CityDetail;
import se.jalrerex.climendo.model.LocationData;
import se.jalrerex.climendo_basic.R;

public class WeatherViews {

	/**
	 * Builds the resource name from the id, so "A" looks up ic_forecast_a, and a null id goes
	 * straight to ic_forecast_0. An id with no matching drawable makes getIdentifier return 0,
	 * which makes getDrawable throw; the catch logs the id and returns ic_forecast_0 instead.
	 */
	public static Drawable forecastIcon(final Context context, String id) {
		try {
			if (id == null) {
				return ContextCompat.getDrawable(context, context.getResources()
						.getIdentifier("ic_forecast_0", "drawable", context.getPackageName()));
			}
			return ContextCompat.getDrawable(context, context.getResources()
					.getIdentifier("ic_forecast_" + id.toLowerCase(), "drawable", context.getPackageName()));
		} catch (final Exception e) {
			Timber.e(e, e.getLocalizedMessage() + "Unknown drawable id: " + id);
			return ContextCompat.getDrawable(context, context.getResources()
					.getIdentifier("ic_forecast_0", "drawable", context.getPackageName()));
		}
	}

	/**
	 * Keeps only the digits of the id, so "NE45" looks up ic_wind_dir_45. A null id, or a name
	 * with no drawable, throws inside the try, and the catch logs it and falls back to
	 * ic_wind_dir_0.
	 */
	public static Drawable windDirectionIcon(final Context context, final String id) {
		Drawable result;
		try {
			result = ContextCompat.getDrawable(context, context.getResources()
					.getIdentifier("ic_wind_dir_" + id.replaceAll("\\D", ""), "drawable", context.getPackageName()));
		} catch (final Exception e) {
			Timber.e(e, e.getMessage() + "drawable id: " + id);
			result = ContextCompat.getDrawable(context, context.getResources()
					.getIdentifier("ic_wind_dir_0", "drawable", context.getPackageName()));
		}
		return result;
	}

	/**
	 * Maps codes 1 to 5 onto the icon suffixes in reverse, so 1 gives ic_probability_5 and 5 gives
	 * ic_probability_1. Code 0 and any value outside 0 to 5 keep the initial "0".
	 */
	public static Drawable probabilityIcon(final Context context, final int probability) {
		String id = "0";
		switch (probability) {
		case 0:
			id = "0";
			break;
		case 1:
			id = "5";
			break;
		case 2:
			id = "4";
			break;
		case 3:
			id = "3";
			break;
		case 4:
			id = "2";
			break;
		case 5:
			id = "1";
			break;
		default:
			break;
		}

		return ContextCompat.getDrawable(context, context.getResources()
				.getIdentifier("ic_probability_" + id, "drawable", context.getPackageName()));
	}

	/**
	 * Returns a label resource for codes 0 to 5 and null for any other code; showProbability
	 * passes that result straight to setText.
	 */
	public static String probabilityLabel(final Context context, final int probability) {
		String result;
		switch (probability) {
		case 0:
			result = context.getString(R.string.very_uncertain);
			break;
		case 1:
			result = context.getString(R.string.very_certain);
			break;
		case 2:
			result = context.getString(R.string.certain);
			break;
		case 3:
			result = context.getString(R.string.fairly_certain);
			break;
		case 4:
			result = context.getString(R.string.fairly_uncertain);
			break;
		case 5:
			result = context.getString(R.string.uncertain);
			break;
		default:
			result = null;
			break;
		}
		return result;
	}

	/**
	 * Codes "0" to "3" name the four six-hour forecast slots. For example, "2" becomes "2pm" in
	 * 12-hour mode and "14:00" otherwise, while an unknown code or a null hour gives null.
	 */
	public static String formatHour(final String hour, final PreferenceStore store) {
		if (hour == null) {
			return null;
		}

		// 3 is the 12-hour time format
		if (store.getTimeFormat() == 3) {
			String result;
			switch (hour) {
			case "0":
				result = "2am";
				break;
			case "1":
				result = "8am";
				break;
			case "2":
				result = "2pm";
				break;
			case "3":
				result = "8pm";
				break;
			default:
				result = null;
			}
			return result;
		}

		// The 24-hour labels use the same hours that hoursForPeriod returns for these codes.
		String result;
		switch (hour) {
		case "0":
			result = "02:00";
			break;
		case "1":
			result = "08:00";
			break;
		case "2":
			result = "14:00";
			break;
		case "3":
			result = "20:00";
			break;
		default:
			result = null;
		}
		return result;
	}

	/*
	  Parse and format the input time String.

	  @param inPattern DateFormatter formatting pattern.
	  @param outPattern DateFormatter formatting pattern.
	  @param inTimeString String to be formatted.
	  @return String
	 */
	public static String formatDateTime(final String inPattern, final String outPattern, final String inTimeString
			, final Context context) {
		final String outTime;
		LocalDateTime timeInput;

		// The input must match inPattern exactly, or Joda throws IllegalArgumentException. Three
		// output patterns are built by hand from string resources, and every other pattern goes to
		// Joda.
		timeInput = DateTimeFormat.forPattern(inPattern).parseLocalDateTime(inTimeString);
		// Builds the long date as the weekday resource, ", ", the month resource, a space and the
		// day of month; for example, day 5 of month 3 ends in the Mar resource followed by " 5".
		if (outPattern != null && outPattern.equals("EEEE, MMM d")) {
			final int month = timeInput.getMonthOfYear();
			final int day = timeInput.getDayOfWeek();
			final int date = timeInput.getDayOfMonth();
			outTime = WeatherViews.weekdayName(context, day)
					+ ", " + monthName(context, month) + " " + date;
		} else if (outPattern != null && outPattern.equals("h")) {
			// halfdayOfDay is 0 before noon and 1 from noon on, so 14:30 formats as "2" followed
			// by the pm string.
			final int timeOfDay = timeInput.get(DateTimeFieldType.halfdayOfDay());
			outTime = timeInput.toString(DateTimeFormat.forPattern(outPattern)) + dayPeriodMarker(context, timeOfDay);
		} else if (outPattern != null && outPattern.equals("E")) {
			// Joda numbers weekdays from MONDAY as 1 to SUNDAY as 7, and each number maps to its
			// short-name resource.
			switch (timeInput.getDayOfWeek()) {
			case DateTimeConstants.MONDAY:
				outTime = context.getString(R.string.Monday_short);
				break;
			case DateTimeConstants.TUESDAY:
				outTime = context.getString(R.string.Tuesday_short);
				break;
			case DateTimeConstants.WEDNESDAY:
				outTime = context.getString(R.string.Wednesday_short);
				break;
			case DateTimeConstants.THURSDAY:
				outTime = context.getString(R.string.Thursday_short);
				break;
			case DateTimeConstants.FRIDAY:
				outTime = context.getString(R.string.Friday_short);
				break;
			case DateTimeConstants.SATURDAY:
				outTime = context.getString(R.string.Saturday_short);
				break;
			case DateTimeConstants.SUNDAY:
				outTime = context.getString(R.string.Sunday_short);
				break;
			default:
				outTime = null;
			}

		} else {
			// Joda formats any other pattern using its own default-locale texts.
			outTime = timeInput.toString(DateTimeFormat.forPattern(outPattern));
			// Capitalise.
			if (outPattern.equals("EEEE")) {
				// Upper-cases the first letter and lower-cases the rest, so both "MONDAY" and
				// "monday" become "Monday".
				return outTime.substring(0, 1).toUpperCase() + outTime.substring(1).toLowerCase();
			}
		}
		return outTime;
	}

	/**
	 * Expects a Joda weekday number from 1 to 7; any other value gives the literal "unknown day"
	 * instead of a resource.
	 */
	private static String weekdayName(final Context context, final int day) {
		String result;
		switch (day) {
		case DateTimeConstants.MONDAY:
			result = context.getString(R.string.Monday);
			break;
		case DateTimeConstants.TUESDAY:
			result = context.getString(R.string.Tuesday);
			break;
		case DateTimeConstants.WEDNESDAY:
			result = context.getString(R.string.Wednesday);
			break;
		case DateTimeConstants.THURSDAY:
			result = context.getString(R.string.Thursday);
			break;
		case DateTimeConstants.FRIDAY:
			result = context.getString(R.string.Friday);
			break;
		case DateTimeConstants.SATURDAY:
			result = context.getString(R.string.Saturday);
			break;
		case DateTimeConstants.SUNDAY:
			result = context.getString(R.string.Sunday);
			break;
		default:
			result = "unknown day";
		}
		return result;
	}

	/**
	 * Month numbers 1 to 12 map to abbreviated month resources, and any other value gives the
	 * literal "unknown month".
	 */
	private static String monthName(final Context context, final int month) {
		String result;
		switch (month) {
		case 1:
			result = context.getString(R.string.Jan);
			break;
		case 2:
			result = context.getString(R.string.Feb);
			break;
		case 3:
			result = context.getString(R.string.Mar);
			break;
		case 4:
			result = context.getString(R.string.Apr);
			break;
		case 5:
			result = context.getString(R.string.May);
			break;
		case 6:
			result = context.getString(R.string.Jun);
			break;
		case 7:
			result = context.getString(R.string.Jul);
			break;
		case 8:
			result = context.getString(R.string.Aug);
			break;
		case 9:
			result = context.getString(R.string.Sep);
			break;
		case 10:
			result = context.getString(R.string.Oct);
			break;
		case 11:
			result = context.getString(R.string.Nov);
			break;
		case 12:
			result = context.getString(R.string.Dec);
			break;
		default:
			result = "unknown month";
		}
		return result;
	}

	/**
	 * Codes 0 and 1 are the halfdayOfDay values for am and pm.
	 */
	private static String dayPeriodMarker(final Context context, final int marker) {
		String result;
		switch (marker) {
		case 0:
			result = context.getString(R.string.am);
			break;
		case 1:
			result = context.getString(R.string.pm);
			break;
		default:
			result = "unknown marker";
		}
		return result;
	}

	/**
	 * Formats the device's current date with Locale.US, so the digits stay ASCII in any user
	 * locale. The result has the same yyyy-MM-dd form that isOutdated and isWithinFourDays parse.
	 */
	public static String todayDate(final Context context) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
	}

	/**
	 * Returns null when no view is given, so callers must check the result before showing it. A
	 * returned snackbar stays up until it is dismissed.
	 */
	public static Snackbar fetchingSnackbar(final View mainView, final Context context) {
		Snackbar snackbar;
		if (mainView != null) {
			snackbar = Snackbar.make(mainView, context.getString(R.string.fetching_forecast_in_bg),
					Snackbar.LENGTH_INDEFINITE);
		} else {
			snackbar = null;
		}

		return snackbar;
	}

	/**
	 * Hide on-screen keyboard
	 *
	 * @param activity Activity having on-screen keyboard
	 */
	public static void hideKeyboard(final AppCompatActivity activity) {
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		View view = activity.getCurrentFocus();
		// With nothing focused, a fresh View stands in so there is an object to ask for a window
		// token.
		if (view == null) {
			view = new View(activity);
		}
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Read map of parcelables from parcel
	 *
	 * @param parcelableMap Map of parcelables
	 * @param source        Source parcel
	 * @param <T>           Must extend parcelable
	 */
	public static <T extends Parcelable> void readParcelableMap(final Map<String, T> parcelableMap
			, final Parcel source, final Class<T> clazz) {
		// Bail out fast if no map or no parcel
		if (parcelableMap == null) {
			// A null map returns before anything is read, so the parcel's position does not move.
			return;
		}
		// The map is cleared even when the parcel is null, which leaves it empty.
		parcelableMap.clear();
		if (source == null) {
			return;
		}
		// Read data from input parcel
		final String[] keys = source.createStringArray();
		final Bundle bundle = source.readBundle(clazz.getClassLoader());
		for (final String key : keys) {
			// cast throws ClassCastException if a stored value is not a T, and a key with no value
			// in the bundle is stored as null.
			parcelableMap.put(key, clazz.cast(bundle.getParcelable(key)));
		}
	}


	/**
	 * Write map of parcelables to parcel
	 *
	 * @param parcelableMap Map of parcelables
	 * @param destination   Destination parcel
	 */
	public static void writeParcelableMap(final Map<String, ? extends Parcelable> parcelableMap
			, final Parcel destination) {
		// Always writes a key array followed by a bundle, even for a null or empty map, so the
		// reader's two reads line up. An empty map writes a zero-length array, and the reader then
		// adds nothing.
		if (parcelableMap != null && parcelableMap.size() > 0) {
			final Bundle bundle = new Bundle();
			for (final Map.Entry<String, ? extends Parcelable> e : parcelableMap
					.entrySet()) {
				bundle.putParcelable(e.getKey(), e.getValue());
			}
			final Set<String> keys = parcelableMap.keySet();
			destination.writeStringArray(keys.toArray(new String[keys.size()]));
			destination.writeBundle(bundle);
		} else {
			destination.writeStringArray(new String[0]);
			destination.writeBundle(Bundle.EMPTY);
		}
	}


	public static void showText(final TextView view, final String text) {
		view.setText(text);
	}

	public static void showHour(final TextView view, final String text, final PreferenceStore store) {
		view.setText(WeatherViews.formatHour(text, store));
	}

	public static void showTime(final Context context, final TextView view, final String text
			, final PreferenceStore store) {
		// In 12-hour mode formatDateTime gives the hour plus the pm or am string, and the whole
		// result is then lower-cased. This input uses a space between date and time, not the T
		// that formatDateLabel expects.
		if (store.getTimeFormat() == 3) {
			view.setText(WeatherViews.formatDateTime("yyyy-MM-dd HH:mm:ss", "h", text, context)
					.toLowerCase());
		} else {
			view.setText(WeatherViews.formatDateTime("yyyy-MM-dd HH:mm:ss", "HH:mm"
					, text, context));
		}
	}

	public static String formatDateLabel(final Context context, final String input
			, final PreferenceStore store) {
		LocalDateTime timeInput;
		String result;
		final int month;
		final int date;

		// Expects a T separator with seconds. For 14:05 on day 5 of month 3, the result is the Mar
		// resource plus " 5, ", then either "2 " with the pm string or "14:05".
		timeInput = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss").parseLocalDateTime(input);
		month = timeInput.getMonthOfYear();
		date = timeInput.getDayOfMonth();

		result = monthName(context, month) + " " + date + ", ";

		if (store.getTimeFormat() == 3) {
			final int timeOfDay = timeInput.get(DateTimeFieldType.halfdayOfDay());
			result += timeInput.toString("h") + " " + dayPeriodMarker(context, timeOfDay);
		} else { // 24h
			result += timeInput.toString("HH:mm");
		}

		return result;
	}

	/**
	 * Returns the year from a ISO date time string.
	 *
	 * @param iso8601 A date time in ISO8601 format
	 * @return the year as string
	 * @throws IllegalArgumentException if the string is not a correct ISO date
	 */
	public static String yearOf(final String iso8601) {
		// The pattern requires seconds and allows no fraction or offset, so a trailing "Z" makes
		// the parse fail.
		final LocalDateTime timeInput = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss").parseLocalDateTime(iso8601);
		return timeInput.toString("yyyy");
	}

	public static void showTemperature(final TextView view, Integer temperature
			, final PreferenceStore store, final int kind) {
		final String symbol;
		// 99999 is treated like a missing value, and both are shown as "?°".
		if (temperature == null || temperature == 99999) {
			symbol = "?";
			view.setText(String.format("%s%s", symbol, "\u00B0"));
			return;
		}

		String unit = null;
		symbol = "\u00B0";

		// Code 1 shows the Celsius input unchanged, and code 2 converts it: 20 becomes 32 + 20 × 9
		// / 5 = 68. With kind 1 only the degree sign follows ("68°"); any other kind adds the
		// letter ("68°F").
		switch (store.getTemperatureUnit()) {
		case 1:
			if (kind == 1) {
				unit = symbol;
			} else {
				unit = "\u00B0C";
			}
			break;
		case 2:
			final double fahrenheit = 32 + (temperature * 9.0 / 5.0);
			// Math.round returns a long, so the rounded value is cast back to fit the Integer.
			temperature = (int) Math.round(fahrenheit);
			if (kind == 1) {
				unit = symbol;
			} else {
				unit = "\u00B0F";
			}
		}
		view.setText(String.format("%s%s", temperature, unit));
	}

	public static void showForecastIcon(final Context context, final TextView view, final String id) {
		view.setCompoundDrawablesWithIntrinsicBounds(null, forecastIcon(context, id), null, null);
	}

	public static void setForecastImage(final Context context, final ImageView view, final String id) {
		view.setImageDrawable(forecastIcon(context, id));
	}

	/**
	 * The input is in millimetres, and a null amount is shown as 0. Code 9 keeps millimetres with
	 * one decimal, and code 10 converts to inches with two decimals: 10 mm × 0.0393701 = 0.393701,
	 * shown as "0.39 in". Any other code returns without changing the view, and the decimal
	 * separator follows the default locale.
	 */
	public static void showPrecipitation(final TextView view, final Double precipitation, final PreferenceStore store) {
		double convertedValue = 0;
		String unit = null;
		Locale locale = null;
		String formatString = "%.1f %s";

		Double value = precipitation;
		if (value == null) {
			value = 0d;
		}

		switch (store.getPrecipitationUnit()) {
		case 9:
			convertedValue = value;
			unit = "mm";
			locale = Locale.getDefault();
			break;
		case 10:
			convertedValue = value * 0.0393701;
			unit = "in";
			formatString = "%.2f %s";
			locale = Locale.getDefault();
			break;
		default:
			return;
		}

		view.setText(String.format(locale, formatString, convertedValue, unit));
	}

	public static void showWindDirection(final Context context, final TextView view, final String id
			, final Integer windSpeed, final PreferenceStore store) {
		// Puts the arrow above the text, while showWindDirectionEnd puts it at the start; both
		// then write the speed text.
		view.setCompoundDrawablesWithIntrinsicBounds(null, windDirectionIcon(context, id), null, null);
		showWindSpeed(view, windSpeed, store);
	}

	public static void showWindDirectionEnd(final Context context, final TextView view, final String id, final Integer windSpeed, final PreferenceStore store) {
		view.setCompoundDrawablesWithIntrinsicBounds(windDirectionIcon(context, id), null, null, null);
		showWindSpeed(view, windSpeed, store);
	}

	/**
	 * The input is in metres per second, and null counts as 0. Code 5 prints the integer
	 * unchanged, as in "10 ms". Codes 6, 7 and 8 multiply by their factor and print one decimal,
	 * so 10 gives "36.0 kmh", "22.4 mph" or "19.4 kts".
	 */
	private static void showWindSpeed(final TextView view, Integer windSpeed, final PreferenceStore store) {
		if (windSpeed == null) {
			windSpeed = 0;
		}
		String unit = null;
		double speed = 0;
		switch (store.getWindSpeedUnit()) {
		case 5:
			view.setText(String.format("%s %s", windSpeed, "ms"));
			return;
		case 6:
			speed = 3.6 * windSpeed;
			unit = "kmh";
			break;
		case 7:
			speed = 2.23693629 * windSpeed;
			unit = "mph";
			break;
		case 8:
			speed = 1.94384449 * windSpeed;
			unit = "kts";
		}

		view.setText(String.format(Locale.getDefault(), "%.1f %s", speed, unit));
	}

	public static void showProbability(final Context context, final TextView view, final Integer probability) {
		// The icon and the label map the same code in opposite directions, for example code 1
		// gives icon suffix 5 and the very_certain label.
		view.setCompoundDrawablesWithIntrinsicBounds(null, probabilityIcon(context, probability), null, null);
		view.setText(probabilityLabel(context, probability));
	}

	public static void saveCity(final CityDetail city, final WeatherRepository repo) {
		// Writes a RecentEntity first and then a CurrentEntity built from the same city with the
		// same city-id rules.
		repo.save(toCityRecord(city));
		repo.save(toCityEntity(city));
	}

	public static void saveStoredCity(final FavouriteEntity storedCity, final WeatherRepository repo) {
		repo.save(copyStoredCity(storedCity));
		repo.save(toCityEntityFromStored(storedCity));
	}

	public static void saveLocation(final LocationData locationData, final WeatherRepository repo) {
		CurrentEntity result = new CurrentEntity();
		// Both the city id and the forecast city id come from the location id. The city id is narrowed to int.
		result.setCityId(locationData.getLocationId().intValue());
		result.setForecastCityId(locationData.getLocationId());
		result.setName(locationData.getName());
		result.setUpdatedAt(new Date());
		repo.save(result);
	}

	private static CurrentEntity toCityEntity(final CityDetail city) {
		CurrentEntity result = new CurrentEntity();
		result.setForecastCityId(city.getForecastCityId());
		// City id from the URL suffix, else the known ids, else a fallback id
		if (city.getUrl() != null) {
			// A URL ending in "-12345" yields 12345. A URL without trailing "-digits" gets the
			// fallback id even when the city carries its own ids, because those ids are checked
			// only when the URL is null.
			final String pattern = "-(\\d+)$";
			final Pattern p = Pattern.compile(pattern);
			final Matcher m = p.matcher(city.getUrl());
			if (m.find()) {
				result.setCityId(Integer.parseInt(m.group(1)));
			} else {
				result.setCityId(2673730);
			}
		} else if (city.getCityId() != 0) {
			result.setCityId(city.getCityId());
		} else if (city.getForecastCityId() != 0) {
			result.setCityId(city.getForecastCityId());
		} else {
			result.setCityId(2673730);
		}

		result.setName(city.getName());
		result.setRegion(city.getRegion());
		result.setCountry(city.getCountry());
		result.setCountryCode(city.getCountryCode());
		result.setUpdatedAt(new Date());

		return result;
	}

	/**
	 * Copies a favourite field by field and takes its city id as it is, with no URL parsing or
	 * fallback, then stamps the current time.
	 */
	private static CurrentEntity toCityEntityFromStored(final FavouriteEntity city) {
		CurrentEntity result = new CurrentEntity();

		result.setForecastCityId(city.getForecastCityId());

		result.setCityId(city.getCityId());

		result.setName(city.getName());
		result.setRegion(city.getRegion());
		result.setCountry(city.getCountry());
		result.setCountryCode(city.getCountryCode());
		result.setUpdatedAt(new Date());
		return result;
	}

	/**
	 * Uses the same id selection and fields as toCityEntity, but fills a RecentEntity.
	 */
	private static RecentEntity toCityRecord(final CityDetail city) {
		RecentEntity result = new RecentEntity();
		result.setForecastCityId(city.getForecastCityId());
		// City id from the URL suffix, else the known ids, else a fallback id
		if (city.getUrl() != null) {
			final String pattern = "-(\\d+)$";
			final Pattern p = Pattern.compile(pattern);
			final Matcher m = p.matcher(city.getUrl());
			if (m.find()) {
				result.setCityId(Integer.parseInt(m.group(1)));
			} else {
				result.setCityId(2673730);
			}
		} else if (city.getCityId() != 0) {
			result.setCityId(city.getCityId());
		} else if (city.getForecastCityId() != 0) {
			result.setCityId(city.getForecastCityId());
		} else {
			result.setCityId(2673730);
		}

		result.setName(city.getName());
		result.setRegion(city.getRegion());
		result.setCountry(city.getCountry());
		result.setCountryCode(city.getCountryCode());
		result.setUpdatedAt(new Date());

		return result;
	}

	/**
	 * Builds a new FavouriteEntity that keeps the source's id and location fields, with only
	 * updatedAt set to now.
	 */
	private static FavouriteEntity copyStoredCity(final FavouriteEntity favouriteCity) {
		FavouriteEntity result = new FavouriteEntity();

		result.setId(favouriteCity.getId());
		result.setForecastCityId(favouriteCity.getForecastCityId());

		result.setCityId(favouriteCity.getCityId());

		result.setName(favouriteCity.getName());
		result.setRegion(favouriteCity.getRegion());
		result.setCountry(favouriteCity.getCountry());
		result.setCountryCode(favouriteCity.getCountryCode());
		result.setUpdatedAt(new Date());
		return result;
	}

	/**
	 * icon and text are resource ids, and the icon is placed at the start of the text.
	 */
	public static void showIconAndText(Context context, TextView view, int icon, int text) {
		view.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, icon), null, null, null);
		view.setText(text);
	}

	/**
	 * Each unit-label method falls back to its first option for a code it does not know. The codes
	 * are 1–2 for temperature, 5–8 for wind, 9–10 for precipitation and 3–4 for time format, the
	 * same codes the show methods convert by.
	 */
	public static void showTemperatureUnit(TextView view, PreferenceStore store) {
		switch (store.getTemperatureUnit()) {
		case 1: {
			view.setText("C\u00B0");
			break;
		}
		case 2: {
			view.setText("F\u00B0");
			break;
		}
		default: {
			view.setText("C\u00B0");
		}
		}
	}

	public static void showWindUnit(TextView view, PreferenceStore store) {
		switch (store.getWindSpeedUnit()) {
		case 5: {
			view.setText("m/s");
			break;
		}
		case 6: {
			view.setText("Km/h");
			break;
		}
		case 7: {
			view.setText("mph");
			break;
		}
		case 8: {
			view.setText("knots");
			break;
		}
		default: {
			view.setText("m/s");
		}
		}
	}

	public static void showPrecipitationUnit(TextView view, PreferenceStore store) {
		switch (store.getPrecipitationUnit()) {
		case 9: {
			view.setText("mm");
			break;
		}
		case 10: {
			view.setText("inch");
			break;
		}
		default: {
			view.setText("mm");
		}
		}
	}

	public static void showTimeFormatLabel(TextView view, PreferenceStore store) {
		switch (store.getTimeFormat()) {
		case 3: {
			view.setText("12h");
			break;
		}
		case 4: {
			view.setText("24h");
			break;
		}
		default: {
			view.setText("12h");
		}
		}
	}

	/**
	 * Reorders by re-appending: entries from pos onward are collected, the new key is appended,
	 * and each collected entry is then removed and put back behind it. For example, inserting x
	 * into {a,b,c} at pos 1 collects b and c and first gives {a,b,c,x}, then moving b and c gives
	 * {a,x,b,c}. The asserts run only when assertions are enabled; they require a new key and a
	 * pos below the current size.
	 */
	public static <K, V> void insertAt(final LinkedHashMap<K, V> listingsMap, final int pos, final K key, final V value) {
		assert listingsMap != null;
		assert !listingsMap.containsKey(key);
		assert !(pos < 0 || pos >= listingsMap.size());

		final List<Map.Entry<K, V>> tail = new ArrayList<>();
		int i = 0;
		for (Iterator<Map.Entry<K, V>> iter = listingsMap.entrySet().iterator(); iter.hasNext(); ) {
			Map.Entry<K, V> entry = iter.next();
			if (i++ >= pos) {
				tail.add(entry);
			}
		}
		listingsMap.put(key, value);
		for (int j = 0; j < tail.size(); j++) {
			final Map.Entry<K, V> entryPopped = tail.get(j);
			listingsMap.remove(entryPopped.getKey());
			listingsMap.put(entryPopped.getKey(), entryPopped.getValue());
		}
	}

	// Periods "0" to "3" start at 02:00, 08:00, 14:00 and 20:00 and are valid for six hours.
	public static boolean isOutdated(String dateString, String period) {
		// The date is parsed at midnight, so the period starts at midnight plus hoursForPeriod and
		// ends six hours later; for example, "3" runs from 20:00 to 02:00 the next day. The result
		// is false while now is before the start or strictly between start and end, and true once
		// now is after the end.
		LocalDateTime timeNow = LocalDateTime.now();
		final LocalDateTime targetDate = DateTimeFormat.forPattern("yyyy-MM-dd")
				.parseLocalDateTime(dateString);
		final int hours = hoursForPeriod(period);
		final LocalDateTime periodStart = targetDate.plusHours(hours);
		final LocalDateTime periodEnd = targetDate.plusHours(hours).plusHours(6);
		if (timeNow.isBefore(periodStart)) {
			return false;
		} else if (timeNow.isAfter(periodStart) && timeNow.isBefore(periodEnd)) {
			return false;
		} else {
			if (timeNow.isAfter(periodEnd)) {
				return true;
			}
		}
		return true;
	}

	/**
	 * An unknown period gives 0, which is midnight of the target date.
	 */
	public static int hoursForPeriod(String period) {
		switch (period) {
		case "0":
			return 2;
		case "1":
			return 8;
		case "2":
			return 14;
		case "3":
			return 20;
		default:
			return 0;
		}
	}

	/**
	 * The date is taken at midnight but compared with now plus four days, current time included.
	 * At 10:00, a date four calendar days ahead counts because its midnight comes before 10:00,
	 * while a date five days ahead does not.
	 */
	public static boolean isWithinFourDays(String dateString) {
		LocalDateTime newDate = DateTimeFormat.forPattern("yyyy-MM-dd").parseLocalDateTime(dateString);
		LocalDateTime fourDaysFuture = LocalDateTime.now().plusDays(4);
		return newDate.isBefore(fourDaysFuture) || newDate.isEqual(fourDaysFuture);
	}

	/**
	 * An unknown code throws IllegalStateException instead of returning text. A known code returns
	 * "Reason = " plus its name, so 1 gives "Reason = BILLING_RESPONSE_RESULT_USER_CANCELED".
	 */
	public static String billingReason(int code) {
		String result;
		switch (code) {
		case -1:
			result = "UNKNOWN";
			break;
		case 0:
			result = "BILLING_RESPONSE_RESULT_OK";
			break;
		case 1:
			result = "BILLING_RESPONSE_RESULT_USER_CANCELED";
			break;
		case 2:
			result = "BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE";
			break;
		case 3:
			result = "BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE";
			break;
		case 4:
			result = "BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE";
			break;
		case 5:
			result = "BILLING_RESPONSE_RESULT_DEVELOPER_ERROR";
			break;
		case 6:
			result = "BILLING_RESPONSE_RESULT_ERROR";
			break;
		case 7:
			result = "BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED";
			break;
		case 8:
			result = "BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED";
			break;
		default:
			throw new IllegalStateException(String.format("Unknown response code: %d", code));
		}

		return "Reason = " + result;
	}

	public static boolean shouldShowPrompt(Context context) {
		// The application context is cast to ClimendoApplication, and a null application gives
		// true.
		ClimendoApplication app = (ClimendoApplication) context.getApplicationContext();
		if (app != null) {
			boolean shouldPrompt = app.getSecurePrefs().b("iEKttvRzyfXyEYqUqTYa", true);
			boolean dismissed = app.getSecurePrefs().b("RDYYrJXtMiCwQFxoKlwC", false);
			// The result is true only when the first lookup (default true) yields true and the
			// second (default false) yields false.
			return shouldPrompt && !dismissed;
		}
		return true;
	}

	public static void enablePrompt() {
		// enablePrompt and disablePrompt pass the key that shouldShowPrompt looks up with default
		// true. dismissPrompt and undismissPrompt pass the key used by isPromptDismissed and by
		// the second lookup in shouldShowPrompt.
		new com.d.a.c_2.a_2()
				.a("iEKttvRzyfXyEYqUqTYa", true)
				.a();
	}

	public static void disablePrompt() {
		new com.d.a.c_2.a_2()
				.a("iEKttvRzyfXyEYqUqTYa", false)
				.a();
	}

	public static boolean isPromptDismissed(Context context) {
		// With no application object this reports the prompt as dismissed by returning true.
		ClimendoApplication app = (ClimendoApplication) context.getApplicationContext();
		if (app != null) {
			return app.getSecurePrefs().b("RDYYrJXtMiCwQFxoKlwC", false);
		}
		return true;
	}

	public static void dismissPrompt() {
		new com.d.a.c_2.a_2()
				.a("RDYYrJXtMiCwQFxoKlwC", true)
				.a();
	}

	public static void undismissPrompt() {
		new com.d.a.c_2.a_2()
				.a("RDYYrJXtMiCwQFxoKlwC", false)
				.a();
	}

	public static void disposeQuietly(Disposable disposable) {
		// Skips a null or already disposed handle, so the method can be called any number of
		// times.
		if (disposable != null && !disposable.isDisposed()) {
			disposable.dispose();
		}
	}

	/**
	 * Gives readable text for the same codes 0 to 8 that billingReason names. Unlike
	 * billingReason, an unknown code gives "Unknown" instead of throwing.
	 */
	public static String billingDescription(final int code) {
		final String desc;
		switch (code) {
		case 0:
			desc = "Success";
			break;
		case 1:
			desc = "User pressed back or canceled a dialog";
			break;
		case 2:
			desc = "Network connection is down";
			break;
		case 3:
			desc = "Billing API version is not supported for the type requested";
			break;
		case 4:
			desc = "Requested product is not available for purchase";
			break;
		case 5:
			desc = "Invalid arguments provided to the API";
			break;
		case 6:
			desc = "Fatal error during the API action";
			break;
		case 7:
			desc = "Failure to purchase since item is already owned";
			break;
		case 8:
			desc = "Failure to consume since item is not owned";
			break;
		default:
			desc = "Unknown";
			break;
		}
		return desc;
	}

}
