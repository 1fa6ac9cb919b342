/*
 * Shows the accuracy figures for the current city, loading them through StatisticsPageFragment's
 * load(), which calls request(), then isComplete() and, for a complete answer, show(). show()
 * keeps the result in accuracyResult, so a view made again by onCreateView can redraw it without
 * asking the server. showAccuracy() picks one 1-day and one 5-day result from the temperature list
 * and from the wind list, and passes each of the four to showResult(). showResult() fills a
 * percent view and a providers line. reset() empties the cache and the views, and clears
 * showingProgress so the next onResume() loads again.
 */
package se.jalrerex.climendo.controller;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import rx.Observable;

import se.jalrerex.climendo.helper.AnimTextView;
import se.jalrerex.climendo.model.AccuResult;
import se.jalrerex.climendo.model.AccuracyData;
import se.jalrerex.climendo.service.WeatherService;
import se.jalrerex.climendo_basic.R;

/**
 * Accuracy page of the statistics screen: how often the most accurate providers got the
 * temperature and the wind speed right for the current city, one and five days ahead.
 */
public class AccuracyFragment extends StatisticsPageFragment<AccuracyData.AccuracyResult> {

    /**
     * The view fields are set together in onCreateView and are null before the first view is made,
     * which is why reset() checks periodView alone.
     */
    private TextView periodView;
    private AnimTextView temperature1DayView;
    private AnimTextView temperature5DayView;
    private AnimTextView wind1DayView;
    private AnimTextView wind5DayView;
    private TextView temperature1DayProviders;
    private TextView temperature5DayProviders;
    private TextView wind1DayProviders;
    private TextView wind5DayProviders;
    /**
     * The last complete answer. It lives on the fragment rather than the view, so it survives view
     * recreation until reset() clears it.
     */
    private AccuracyData.AccuracyResult accuracyResult;

    public static Fragment newInstance() {
        return new AccuracyFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View accuracyView = inflater.inflate(R.layout.statistics_accuracy_view, container, false);
        periodView = accuracyView.findViewById(R.id.accuracy_period);
        temperature1DayView = accuracyView.findViewById(R.id.accuracy_temperature_1day);
        temperature5DayView = accuracyView.findViewById(R.id.accuracy_temperature_5day);
        wind1DayView = accuracyView.findViewById(R.id.accuracy_wind_1day);
        wind5DayView = accuracyView.findViewById(R.id.accuracy_wind_5day);
        temperature1DayProviders = accuracyView.findViewById(R.id.accuracy_temperature_1day_providers);
        temperature5DayProviders = accuracyView.findViewById(R.id.accuracy_temperature_5day_providers);
        wind1DayProviders = accuracyView.findViewById(R.id.accuracy_wind_1day_providers);
        wind5DayProviders = accuracyView.findViewById(R.id.accuracy_wind_5day_providers);

        bindViews(accuracyView);
        // A recreated view shows the figures already loaded.
        if (accuracyResult != null) {
            showAccuracy(accuracyResult);
        }
        return accuracyView;
    }

    @Override
    protected Observable<AccuracyData.AccuracyResult> request(int cityId) {
        // A new WeatherService is made per call; load() subscribes on the io scheduler and
        // delivers the answer on the main thread.
        return new WeatherService().getAccuracy(cityId);
    }

    @Override
    protected boolean isComplete(AccuracyData.AccuracyResult result) {
        // Decides which branch load() takes: show() for true, and for false the "PROGRESS" retry
        // or the error dialog.
        return isAccuracyComplete(result);
    }

    @Override
    protected String statusOf(AccuracyData.AccuracyResult result) {
        // Read only when the answer is incomplete; "PROGRESS" schedules another load() after 5000
        // ms.
        return result.getStatus();
    }

    @Override
    protected void show(AccuracyData.AccuracyResult result) {
        // Stored before drawing so that a later onCreateView redraws the same figures.
        accuracyResult = result;
        showAccuracy(result);
    }

    private void showAccuracy(AccuracyData.AccuracyResult result) {
        periodView.setText(getString(R.string.accuracy_period, result.getStartDate(), result.getEndDate()));

        // Each list entry may hold either or both forecast lengths; the first one given is shown.
        AccuResult temperature1Day = null;
        AccuResult temperature5Day = null;
        // A null list leaves both results null, so both temperature views show 0% and no
        // providers.
        if (result.getTemperatureList() != null) {
            // Example: entries [{1day: A, 5day: null}, {1day: B, 5day: C}] give temperature1Day =
            // A and temperature5Day = C; B is skipped because A already filled the slot.
            for (AccuracyData.AccuracyResult.Temperature temperature : result.getTemperatureList()) {
                if (temperature1Day == null) {
                    temperature1Day = temperature.getResult1Day();
                }
                if (temperature5Day == null) {
                    temperature5Day = temperature.getResult5Day();
                }
            }
        }
        AccuResult wind1Day = null;
        AccuResult wind5Day = null;
        // Same selection as for temperature, applied to the wind speed list.
        if (result.getWindSpeedList() != null) {
            for (AccuracyData.AccuracyResult.WindSpeed windSpeed : result.getWindSpeedList()) {
                if (wind1Day == null) {
                    wind1Day = windSpeed.getResult1Day();
                }
                if (wind5Day == null) {
                    wind5Day = windSpeed.getResult5Day();
                }
            }
        }

        // Each of the four slots is drawn independently, so a missing 5-day result does not affect
        // the 1-day one.
        showResult(temperature1DayView, temperature1DayProviders, temperature1Day);
        showResult(temperature5DayView, temperature5DayProviders, temperature5Day);
        showResult(wind1DayView, wind1DayProviders, wind1Day);
        showResult(wind5DayView, wind5DayProviders, wind5Day);
    }

    /**
     * The percent runs from 0 to 100. A missing result or percent shows 0% and no providers.
     */
    private void showResult(AnimTextView percentView, TextView providersView, AccuResult accuResult) {
        // The percent is a boxed value and may be null. Checking it before dividing avoids an
        // unboxing NullPointerException.
        if (accuResult != null && accuResult.getPercent() != null) {
            // Example: a percent of 73 becomes 0.73f.
            percentView.setSmoothPercent(accuResult.getPercent() / 100f);
        } else {
            // A missing value goes straight to 0 through setProgress rather than through
            // setSmoothPercent.
            percentView.setProgress(0);
        }
        // No result means no providers, so this line also covers the null passed in by reset().
        List<String> providers = accuResult != null ? accuResult.getProviders() : null;
        if (providers != null && providers.size() > 0) {
            // Example: ["X", "Y"] is joined to "X, Y" and placed into the accuracy_providers
            // string.
            providersView.setText(getString(R.string.accuracy_providers, TextUtils.join(", ", providers)));
        } else {
            providersView.setText("");
        }
    }

    /**
     * Clears the figures for a new city. The next resume loads that city's accuracy.
     */
    public void reset() {
        accuracyResult = null;
        // reset() can run before any view exists; in that case only the cached result is dropped.
        if (periodView != null) {
            periodView.setText("");
            showResult(temperature1DayView, temperature1DayProviders, null);
            showResult(temperature5DayView, temperature5DayProviders, null);
            showResult(wind1DayView, wind1DayProviders, null);
            showResult(wind5DayView, wind5DayProviders, null);
        }
        // Without this, onResume() would skip load() and the new city's figures would never be
        // fetched.
        showingProgress = false;
    }
}
