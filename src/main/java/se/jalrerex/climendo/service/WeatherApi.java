/*
 * Declares the weather endpoints, all token-authorised. The historic and accuracy calls return
 * RxJava 1 Observables, while the two forecast calls return RxJava 2 ones, so each kind needs a
 * Retrofit client with a matching call adapter. Fixed query values pin metric units and page
 * limits of 100 daily and 48 hourly entries.
 */
package se.jalrerex.climendo.service;

import io.reactivex.Observable;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Query;

import se.jalrerex.climendo.model.AccuracyData;
import se.jalrerex.climendo.model.ForecastData;
import se.jalrerex.climendo.model.HistoricalData;
import se.jalrerex.climendo.model.HourlyData;

public interface WeatherApi {

    @Headers("Authorization: Token YOUR_API_TOKEN")
    @GET("api/v5/historic/?format=json")
    rx.Observable<HistoricalData> fetchHistorical(@Query("location") Integer locationId);

    @Headers("Authorization: Token YOUR_API_TOKEN")
    @GET("api/v5/location_accuracy/?format=json")
    rx.Observable<AccuracyData> fetchAccuracy(@Query("location") Integer locationId);

    /**
     * The location id, day string and days count are appended after the fixed parameters, so
     * units, the period flag and the limit cannot change per call.
     */
    @Headers("Authorization: Token YOUR_API_TOKEN")
    @GET("api/v5/forecasts/?format=json&units=metric&at_current_period=false&limit=100")
    Observable<List<ForecastData>> fetchWeatherForecasts(@Query("location") Integer locationId,
                                                         @Query("day") String date,
                                                         @Query("days") Integer days);

    @Headers("Authorization: Token YOUR_API_TOKEN")
    @GET("api/v5/hourly_forecasts/?format=json&limit=48&units=metric")
    Observable<List<HourlyData>> fetchHourlyForecasts(@Query("location") Integer locationId);


}
