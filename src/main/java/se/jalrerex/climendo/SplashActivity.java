/*
 * Shows an animated loading bar on launch, then after a fixed delay either asks for a location fix
 * or opens the main screen with the last city. When a fix is needed, requestLocation turns each
 * location into a city lookup, saves the first result and opens the main screen. Any error, a
 * 30-second timeout or a missing location source sends the user to search instead.
 * onActivityResult continues this flow after the system screens for enabling location and for
 * play-services resolution return. The pending delay is cancelled in onDestroy and the location
 * subscription is disposed in onStop.
 */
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

import timber.log.Timber;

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

    public static final String TAG = SplashActivity.class.getSimpleName();

    /**
     * Reads and saves the current city, both when deciding whether GPS is needed and when storing
     * a located city.
     */
    private WeatherRepository cityStore;
    /**
     * Created while the activity is built on the main thread, so the delayed runnable runs there.
     * onDestroy removes it.
     */
    private final Handler handler = new Handler();

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);

        cityStore = new WeatherRepository(this);

        // When launched into a task that already has other activities, the splash closes at once,
        // before the animation or the timer starts.
        if (!isTaskRoot()) {
            finish();
            return;
        }

        ImageView filling_up_bar = findViewById(R.id.filling_up_bar);
        AnimationDrawable animation = (AnimationDrawable) filling_up_bar.getBackground();
        animation.start();

        // Records a timestamp right away, and again in onResume.
        saveTimestamp();

        // The delay is six animation lengths: a 500 ms length gives 3000 ms. onDestroy drops it,
        // so a screen that is closed first starts nothing.
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                // When GPS is required, the permission check starts the location flow; otherwise
                // the main screen opens with whichever city is stored.
                if (settingsStore.isGpsRequired()) {

                    Timber.d("Using GPS");
                    SplashActivity.this.checkLocationPermission();


                } else {
                    Timber.d("Use last accessed city");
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
        // Stops a pending location lookup when the screen leaves view, so a late result does not
        // open another screen.
        WeatherViews.disposeQuietly(settingsDisposable);
    }

    @Override public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Once a location source is ready, the next step is the play-services check.
     */
    @Override public void onLocationReady() {
        checkGooglePlayServices();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // When the location-settings request returns OK, location is requested; when it is
        // cancelled, search opens. Any other result is ignored.
        switch (requestCode) {
            case 9000:
                switch (resultCode) {

                    case RESULT_OK:
                        Timber.d("User enabled location");

                        requestLocation();
                        break;

                    case RESULT_CANCELED:
                        Timber.d("User cancelled enabling location");

                        startSearchActivity(this);
                        break;

                    default:
                        break;
                }
                break;

            case 9001:

                switch (resultCode) {

                    // When play services are ready: if GPS is required, location is requested.
                    // Otherwise, with no stored city, GPS is switched on and location is
                    // requested; with a stored city, the main screen opens.
                    case RESULT_OK:
                        if (settingsStore.isGpsRequired()) {
                            requestLocation();
                        } else {
                            if (cityStore.getCurrent() == null) {
                                settingsStore.setGpsRequired(true);
                                requestLocation();
                            } else {
                                Timber.d("Use last accessed city");
                                startMainActivity(null);
                            }
                        }
                        break;

                    case RESULT_CANCELED:
                        Timber.w("PLAY_SERVICE_RESOLUTION_REQUEST: RESULT_CANCELED");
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
        // Drops any earlier lookup so that only one location chain is active at a time.
        WeatherViews.disposeQuietly(settingsDisposable);

        // Without a location source no fix can arrive, so the user goes to search instead.
        if (locationObservable == null) {
            Timber.w("mLocationUpdatesObservable is NULL");
            startSearchActivity(this);
            return;
        }

        // Each location becomes a city lookup through CitySearchService.locateGps, which takes
        // longitude before latitude.
        settingsDisposable =
                locationObservable
                        .flatMap(new Function<Location, ObservableSource<LocationData>>() {
                            @Override public ObservableSource<LocationData> apply(Location location) throws Exception {
                                if (location != null) {
                                    Timber.d("GPS: lat: " + location.getLatitude() + ", lon: " + location.getLongitude());
                                    return new CitySearchService().locateGps(location.getLongitude(), location.getLatitude());
                                }

                                Timber.d("Unable to get GPS, proceed to SearchActivity");
                                startSearchActivity(SplashActivity.this);
                                return null;
                            }
                        })
                        .timeout(30, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                        .doOnSubscribe(new Consumer<Disposable>() {
                            @Override public void accept(Disposable disposable) throws Exception {
                                Timber.d("Acquiring GPS location now...");
                            }
                        })
                        .doAfterTerminate(new Action() {
                            @Override public void run() throws Exception {
                                Timber.d("doAfterTerminate");
                            }
                        })
                        .subscribe(
                                new Consumer<LocationData>() {
                                    @Override public void accept(LocationData locationData) throws Exception {
                                        // Disposing on the first result stops further locations,
                                        // so only one city is saved and the main screen opens
                                        // once.
                                        WeatherViews.disposeQuietly(settingsDisposable);

                                        if (locationData != null) {
                                            Timber.d("onNext: %s", locationData.getName());
                                        }

                                        WeatherViews.saveLocation(locationData, cityStore);
                                        startMainActivity(null);
                                    }
                                },
                                new Consumer<Throwable>() {
                                    @Override public void accept(Throwable throwable) throws Exception {
                                        Timber.e(throwable, "Unable to get GPS, proceed to SearchActivity");
                                        startSearchActivity(SplashActivity.this);
                                    }
                                }
                        );
    }
}
