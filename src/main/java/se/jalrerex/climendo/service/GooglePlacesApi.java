/*
 * Returns RxJava 1 Observables and passes the API key as a query parameter on each call. The
 * leading slash in each path makes Retrofit resolve it from the host root of the base URL.
 */
package se.jalrerex.climendo.service;

import retrofit2.http.GET;
import retrofit2.http.Query;

import se.jalrerex.climendo.model.PlacesDetail;
import se.jalrerex.climendo.model.PlacesResult;

/**
 * Interface defining api methods for google api.
 */
public interface GooglePlacesApi {

    @GET("/maps/api/place/autocomplete/json?types=geocode")
    rx.Observable<PlacesResult> autocomplete(@Query("key") String key, @Query("input") String strInput);

    @GET("/maps/api/place/details/json")
    rx.Observable<PlacesDetail> getDetail(@Query("key") String key, @Query("placeid") String strPid);
}
