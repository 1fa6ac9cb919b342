/*
 * Wraps the two ad-space endpoints and turns each response into a single URL string. Each request
 * runs on the RxJava io scheduler, and the value is delivered on the Android main thread.
 */
package se.jalrerex.climendo.service;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import se.jalrerex.climendo.model.FreeAdSpaceData;
import se.jalrerex.climendo.model.FriendlyData;

public class AdSpaceService extends BaseApiService {

    private final FreeAdSpaceApi freeAdSpaceApi;

    public AdSpaceService() {
        super(false);
        // The proxy comes from the base class's getRetrofit client, and a request is only sent
        // when the Observable a method returns is subscribed.
        freeAdSpaceApi = getRetrofit().create(FreeAdSpaceApi.class);
    }

    public Observable<String> getFreeAdsUrl() {
        return freeAdSpaceApi.fetchFreeAdSpace()
                .map(new Function<FreeAdSpaceData, String>() {
                    @Override
                    public String apply(FreeAdSpaceData response) {
                        return response != null ? response.getFreeAdsUrl() : null;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }


   /**
    * Uses the same pipeline as getFreeAdsUrl, but reads the friendly endpoint and takes
    * getFriendlyUrl from its body.
    */
   public Observable<String> getFriendlyUrl() {
        return freeAdSpaceApi.fetchFriendly()
                .map(new Function<FriendlyData, String>() {
                    @Override
                    public String apply(FriendlyData response) {
                        return response != null ? response.getFriendlyUrl() : null;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }


}
