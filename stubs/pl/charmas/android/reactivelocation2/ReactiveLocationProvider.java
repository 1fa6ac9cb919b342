// Stand-in for pl.charmas.android.reactivelocation2.ReactiveLocationProvider (ReactiveLocation
// for RxJava 2), which asks Google Play services for the location. Play services are not part of
// this build, so the device's location comes from android.location.LocationManager.
package pl.charmas.android.reactivelocation2;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Cancellable;

public class ReactiveLocationProvider {

    private final Context context;

    public ReactiveLocationProvider(final Context context) {
        this.context = context;
    }

    /**
     * SUCCESS when a location provider other than the passive one is enabled. Otherwise
     * RESOLUTION_REQUIRED, resolved in the system's location settings screen.
     */
    public Observable<LocationSettingsResult> checkLocationSettings(final LocationSettingsRequest locationSettingsRequest) {
        // The request argument is ignored here, whereas Play services checks its location requests
        // against the device settings.
        return Observable.fromCallable(new Callable<LocationSettingsResult>() {
            @Override
            public LocationSettingsResult call() throws Exception {
                if (!enabledProviders(locationManager()).isEmpty()) {
                    return new LocationSettingsResult(
                            new Status(LocationSettingsStatusCodes.SUCCESS, "Location is enabled", null));
                }
                final Intent settings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                return new LocationSettingsResult(
                        new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, "Location is disabled", settings));
            }
        });
    }

    /**
     * Emits the newest last known location of the enabled providers, then fixes from
     * requestLocationUpdates until the request's number of updates is reached; then completes.
     * Needs the fine-location permission.
     */
    public Observable<Location> getUpdatedLocation(final LocationRequest locationRequest) {
        return Observable.create(new ObservableOnSubscribe<Location>() {
            @Override
            public void subscribe(final ObservableEmitter<Location> emitter) throws Exception {
                final LocationManager locationManager = locationManager();
                final List<String> providers = enabledProviders(locationManager);
                // The request's priority is never read, so providers are chosen only by being
                // enabled, not by accuracy level.
                final int[] remaining = {locationRequest.getNumUpdates()};

                Location lastKnown = null;
                for (String provider : providers) {
                    final Location location = locationManager.getLastKnownLocation(provider);
                    if (location != null && (lastKnown == null || location.getTime() > lastKnown.getTime())) {
                        lastKnown = location;
                    }
                }
                // Unlike the library, which only registers for updates, this stub emits the cached
                // fix first and counts it: with numUpdates 1 and a cached fix, it completes
                // without registering a listener.
                if (lastKnown != null) {
                    emitter.onNext(lastKnown);
                    if (--remaining[0] == 0) {
                        emitter.onComplete();
                        return;
                    }
                }
                if (providers.isEmpty()) {
                    emitter.onError(new IllegalStateException("No location provider is enabled"));
                    return;
                }

                final LocationListener listener = new LocationListener() {
                    @Override
                    public void onLocationChanged(final Location location) {
                        if (remaining[0] <= 0 || emitter.isDisposed()) {
                            return;
                        }
                        emitter.onNext(location);
                        if (--remaining[0] == 0) {
                            locationManager.removeUpdates(this);
                            emitter.onComplete();
                        }
                    }

                    @Override
                    public void onStatusChanged(final String provider, final int status, final Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(final String provider) {
                    }

                    @Override
                    public void onProviderDisabled(final String provider) {
                    }
                };
                for (String provider : providers) {
                    locationManager.requestLocationUpdates(provider, locationRequest.getInterval(), 0f, listener,
                            Looper.getMainLooper());
                }
                // Set after registering, so a subscriber that is already gone removes the listener
                // at once.
                emitter.setCancellable(new Cancellable() {
                    @Override
                    public void cancel() throws Exception {
                        locationManager.removeUpdates(listener);
                    }
                });
            }
        });
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private static List<String> enabledProviders(final LocationManager locationManager) {
        final List<String> providers = new ArrayList<>();
        if (locationManager == null) {
            return providers;
        }
        for (String provider : locationManager.getProviders(true)) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                providers.add(provider);
            }
        }
        return providers;
    }
}
