/*
 * Exposes forecasts, hourly forecasts, accuracy and historical results for a location id through
 * two proxies of the same WeatherApi interface, each built from a different Retrofit client.
 * Forecast calls return RxJava 2 Observables scheduled on io, with delivery on the main thread.
 * Accuracy and historical calls return RxJava 1 Observables, unwrap the result object from the
 * response and apply no scheduling, which leaves threading to the subscriber.
 */
package se.jalrerex.climendo.service;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import rx.functions.Func1;

import se.jalrerex.climendo.model.AccuracyData;
import se.jalrerex.climendo.model.ForecastData;
import se.jalrerex.climendo.model.HistoricalData;
import se.jalrerex.climendo.model.HourlyData;

public class WeatherService extends BaseApiService {

    private final WeatherApi statsApi;

    /**
     * Only used for the two forecast calls.
     */
    private final WeatherApi forecastApi;

    public WeatherService() {
        super(false);
        // Accuracy and historical data go through the legacy client
        statsApi = getLegacyRetrofit().create(WeatherApi.class);

        forecastApi = getRetrofit().create(WeatherApi.class);
    }


    /**
     * The map step is an identity function, so the list arrives as the API returned it. The int
     * arguments are boxed to Integer, so the location and days values are never null here.
     */
    public Observable<List<ForecastData>> getWeatherForecasts(int locationId, String date, int days) {
        return forecastApi.fetchWeatherForecasts(locationId, date, days)
                .map(new Function<List<ForecastData>, List<ForecastData>>() {
                    @Override
                    public List<ForecastData> apply(List<ForecastData> forecasts) throws Exception {
                        return forecasts;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<List<HourlyData>> getHourlyForecasts(int locationId) {
        return forecastApi.fetchHourlyForecasts(locationId)
                .map(new Function<List<HourlyData>, List<HourlyData>>() {
                    @Override
                    public List<HourlyData> apply(List<HourlyData> forecasts) throws Exception {
                        return forecasts;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public rx.Observable<AccuracyData.AccuracyResult> getAccuracy(int id) {
        return statsApi.fetchAccuracy(id)
                .map(new Func1<AccuracyData, AccuracyData.AccuracyResult>() {
                    @Override
                    public AccuracyData.AccuracyResult call(AccuracyData accuracyData) {
                        // A null body is emitted as null rather than failing, since RxJava 1
                        // allows null values.
                        return accuracyData != null ? accuracyData.getResult() : null;
                    }
                });
    }

    public rx.Observable<HistoricalData.HistoricalResult> getHistorical(int id) {
        return statsApi.fetchHistorical(id)
                .map(new Func1<HistoricalData, HistoricalData.HistoricalResult>() {
                    @Override
                    public HistoricalData.HistoricalResult call(HistoricalData historical) {
                        return historical != null ? historical.getResult() : null;
                    }
                });
    }
}
