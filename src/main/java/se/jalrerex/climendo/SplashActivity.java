package se.jalrerex.climendo;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import h.a.a_2;

import java.util.concurrent.TimeUnit;

import se.jalrerex.climendo.helper.WeatherRepository;
import se.jalrerex.climendo.helper.WeatherViews;
import se.jalrerex.climendo.model.LocationData;
import se.jalrerex.climendo.service.CitySearchService;
import se.jalrerex.climendo_basic.R;

/**
 * A class that represents Splash screen when app is launching
 */
public class SplashActivity extends BaseActivity {

    /**
     * Launch screen. It plays the fill animation, then either looks up a GPS location or opens
     * MainActivity with the last city.
     */
    public static final String TAG = SplashActivity.class.getSimpleName();

    private WeatherRepository preferences;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);

        preferences = new WeatherRepository(this);

        // When the activity is not the task root, it finishes at once and skips the animation and
        // the delayed start.
        if (!isTaskRoot()) {
            finish();
            return;
        }

        ImageView filling_up_bar = (ImageView) findViewById(R.id.filling_up_bar);
        AnimationDrawable animation = (AnimationDrawable) filling_up_bar.getBackground();
        animation.start();

        saveTimestamp();

        // The delay is six animation lengths: a 500 ms length gives 3000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                if (settingsStore.isGpsEnabled()) {

                    a_2.a("Using GPS");
                    SplashActivity.this.checkLocationPermission();


                } else {
                    a_2.a("Use last accessed city");
                    startMainActivity(null);
                }
            }
        }, getResources().getInteger(R.integer.filling_up_animation_length) * 6);
    }

    @Override protected void onStart() {
        super.onStart();
    }

    @Override protected void onResume() {
        super.onResume();
        saveTimestamp();
    }

    @Override protected void onStop() {
        super.onStop();
        // Disposing on stop ends location callbacks once the screen is hidden.
        WeatherViews.disposeQuietly(settingsDisposable);
    }

    @Override public void onLocationReady() {
        checkGooglePlayServices();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 9000: OK requests a location and cancel opens search. 9001 with OK: GPS on locates the
        // device. GPS off with no saved city switches GPS on and locates; otherwise the last city
        // is used.
        switch (requestCode) {
            case 9000:
                switch (resultCode) {

                    case RESULT_OK:
                        a_2.a("User enabled location");

                        requestLocation();
                        break;

                    case RESULT_CANCELED:
                        a_2.a("User cancelled enabling location");

                        startSearchActivity(this);
                        break;

                    default:
                        break;
                }
                break;

            case 9001:

                switch (resultCode) {

                    case RESULT_OK:
                        if (settingsStore.isGpsEnabled()) {
                            requestLocation();
                        } else {
                            if (preferences.getLastCity() == null) {
                                settingsStore.setGpsEnabled(true);
                                requestLocation();
                            } else {
                                a_2.a("Use last accessed city");
                                startMainActivity(null);
                            }
                        }
                        break;

                    case RESULT_CANCELED:
                        a_2.c("PLAY_SERVICE_RESOLUTION_REQUEST: RESULT_CANCELED");
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    // Observable

    private void requestLocation() {
        // Disposes any earlier lookup, so only one runs. Without a location source the flow goes
        // straight to search.
        WeatherViews.disposeQuietly(settingsDisposable);

        if (locationObservable == null) {
            a_2.c("mLocationUpdatesObservable is NULL");
            startSearchActivity(this);
            return;
        }

        settingsDisposable =
                locationObservable
                        .flatMap(new Function<Location, ObservableSource<LocationData>>() {
                            @Override public ObservableSource<LocationData> apply(Location location) throws Exception {
                                if (location != null) {
                                    a_2.a("GPS: lat: " + location.getLatitude() + ", lon: " + location.getLongitude());
                                    // locateGps takes longitude before latitude.
                                    return new CitySearchService().locateGps(location.getLongitude(), location.getLatitude());
                                }

                                a_2.a("Unable to get GPS, proceed to SearchActivity");
                                startSearchActivity(SplashActivity.this);
                                return null;
                            }
                        })
                        .timeout(30, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                        .doOnSubscribe(new Consumer<Disposable>() {
                            @Override public void accept(Disposable disposable) throws Exception {
                                a_2.a("Acquiring GPS location now...");
                            }
                        })
                        .doAfterTerminate(new Action() {
                            @Override public void run() throws Exception {
                                a_2.a("doAfterTerminate");
                            }
                        })
                        .subscribe(
                                new Consumer<LocationData>() {
                                    @Override public void accept(LocationData locationData) throws Exception {
                                        // The first result disposes the subscription, so only one
                                        // city is saved and MainActivity starts once.
                                        WeatherViews.disposeQuietly(settingsDisposable);

                                        if (locationData != null) {
                                            a_2.a("onNext: %s", locationData.getName());
                                        }

                                        WeatherViews.saveLocation(locationData, preferences);
                                        startMainActivity(null);
                                    }
                                },
                                new Consumer<Throwable>() {
                                    @Override public void accept(Throwable throwable) throws Exception {
                                        a_2.a(throwable, "Unable to get GPS, proceed to SearchActivity");
                                        startSearchActivity(SplashActivity.this);
                                    }
                                }
                        );
    }
}
