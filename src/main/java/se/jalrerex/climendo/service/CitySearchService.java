/*
 * Turns a stream of typed search text into city lists, and resolves GPS coordinates to a location,
 * both through CitySearchApi. Network work runs on the io scheduler and results arrive on the main
 * thread. The search path filters, debounces and switches between requests, so only the latest
 * term's answer reaches subscribers.
 */
package se.jalrerex.climendo.service;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.TimeUnit;

import se.jalrerex.climendo.model.CityDetail;
import se.jalrerex.climendo.model.LocationData;

public class CitySearchService extends BaseApiService {

    private CitySearchApi citySearchApi;

    public CitySearchService() {
        super(false);
        citySearchApi = super.getRetrofit().create(CitySearchApi.class);
    }

    /**
     * Example: if S, St and Sto are typed within a few milliseconds, S is dropped for being one
     * character, and because Sto follows St inside 250 ms, only Sto is sent once input pauses.
     * Because of concatWith(never), the returned stream does not complete even if the text source
     * completes.
     */
    public Observable<List<CityDetail>> searchCities(final Observable<String> searchTextWatcher) {
        return searchTextWatcher
                .filter(new Predicate<String>() {
                    @Override
                    public boolean test(String s) throws Exception {
                        return s.length() > 1;
                    }
                })
                .debounce(250, TimeUnit.MILLISECONDS)
                .switchMap(new Function<String, ObservableSource<? extends List<CityDetail>>>() {
                    @Override
                    public ObservableSource<? extends List<CityDetail>> apply(String term) throws Exception {

                        // Failed lookups are swallowed so the search stream stays alive
                        return citySearchApi.fetchCityList(term)
                                .onErrorResumeNext(new Function<Throwable, ObservableSource<? extends List<CityDetail>>>() {
                                    @Override
                                    public ObservableSource<? extends List<CityDetail>> apply(Throwable throwable) throws Exception {
                                        return Observable.empty();
                                    }
                                });
                    }
                })
                .concatWith(Observable.<List<CityDetail>>never())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<LocationData> locateGps(Double longitude, Double latitude) {
        return citySearchApi.fetchGpsLocation(longitude, latitude)
                .map(new Function<LocationData, LocationData>() {
                    @Override
                    public LocationData apply(LocationData location) throws Exception {
                        // Passes the location through unchanged, so beyond the raw call, locateGps
                        // only adds scheduling.
                        return location;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
