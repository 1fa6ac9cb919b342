/*
 * Declares the two token-authorised JSON GET calls that AdSpaceService maps to URLs: one for free
 * ad space and one for the friendly endpoint.
 */
package se.jalrerex.climendo.service;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Headers;

import se.jalrerex.climendo.model.FreeAdSpaceData;
import se.jalrerex.climendo.model.FriendlyData;

public interface FreeAdSpaceApi {

    @Headers("Authorization: Token YOUR_API_TOKEN")
    @GET("api/v5/freeadsspace/?format=json")
    Observable<FreeAdSpaceData> fetchFreeAdSpace();

    @Headers("Authorization: Token YOUR_API_TOKEN")
    @GET("api/v5/friendly/?format=json")
    Observable<FriendlyData> fetchFriendly();
}
