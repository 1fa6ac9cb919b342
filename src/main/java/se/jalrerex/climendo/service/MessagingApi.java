/*
 * Fetches a static JSON messages file relative to the client's base URL, with no authorisation
 * header.
 */
package se.jalrerex.climendo.service;

import io.reactivex.Observable;

import retrofit2.http.GET;

import se.jalrerex.climendo.model.Messages;

public interface MessagingApi {

    @GET("static/climendo-app-messaging.json")
    Observable<Messages> fetchServerMessage();
}
