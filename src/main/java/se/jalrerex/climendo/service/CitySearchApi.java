/*
 * Declares two token-authorised Retrofit GET calls: a city search that sends free text as the q
 * parameter, and a lookup that turns a longitude and latitude into location data.
 */
package se.jalrerex.climendo.service;

import io.reactivex.Observable;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Query;

import se.jalrerex.climendo.model.CityDetail;
import se.jalrerex.climendo.model.LocationData;

public interface CitySearchApi {

    @Headers("Authorization: Token YOUR_API_TOKEN")
    @GET("api/v5/search/")
    Observable<List<CityDetail>> fetchCityList(@Query("q") String query);

    @Headers("Authorization: Token YOUR_API_TOKEN")
    @GET("api/v5/locate/?format=json")
    Observable<LocationData> fetchGpsLocation(@Query("lon") Double longitude, @Query("lat") Double latitude);
}
