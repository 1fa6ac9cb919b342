/*
 * Base screen that gets the device's location before moving on. checkGooglePlayServices starts the
 * chain: on success it feeds request code 9001 into onActivityResult, which calls
 * checkLocationSettings to build locationObservable. Nothing in this class subscribes to that
 * observable. checkLocationPermission asks for fine-location permission and calls the abstract
 * onLocationReady once it is granted. On denial it opens the search screen or the main screen
 * without a location, depending on a stored flag. The store, repository and tracker are set in
 * onCreate, and the subscription and disposable fields are released in onDestroy.
 */
package se.jalrerex.climendo;

import android.Manifest;
import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import io.reactivex.ObservableSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;

import pl.charmas.android.reactivelocation2.ReactiveLocationProvider;

import rx.Subscription;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import timber.log.Timber;

import se.jalrerex.climendo.controller.SearchActivity;
import se.jalrerex.climendo.helper.PreferenceStore;
import se.jalrerex.climendo.helper.WeatherRepository;
import se.jalrerex.climendo.helper.WeatherViews;
import se.jalrerex.climendo_basic.R;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Created in onCreate; the permission callback reads and clears its GPS-required flag, so
     * onCreate must have run first.
     */
    protected PreferenceStore settingsStore;

    protected WeatherRepository repository;
    /**
     * Null until checkLocationSettings runs; each call replaces it with a new, unsubscribed chain.
     */
    protected io.reactivex.Observable<Location> locationObservable;
    protected Subscription subscription;
    protected Subscription locationSubscription;
    /**
     * Disposed in onDestroy and also as soon as the location settings resolution screen is
     * launched.
     */
    protected Disposable settingsDisposable;
    protected Tracker tracker;
    protected ReactiveLocationProvider locationProvider;

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settingsStore = new PreferenceStore(this);
        tracker = ((ClimendoApplication) getApplication()).getTracker();
        repository = new WeatherRepository(this);
    }

    protected void checkLocationSettings() {

        // Asks for a single high-accuracy fix: numUpdates 1 ends the update stream after the first
        // location, and the 100 ms interval keeps that first fix from being delayed.
        final LocationRequest locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setNumUpdates(1)
                .setInterval(100);

        // The application context is used so the provider does not keep a reference to this
        // activity.
        locationProvider = new ReactiveLocationProvider(getApplicationContext());

        final LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)
                .setAlwaysShow(true);

        // The filter passes SUCCESS and every status other than RESOLUTION_REQUIRED on to the
        // location request. RESOLUTION_REQUIRED opens the system settings screen and drops the
        // result, so that chain emits no location.
        locationObservable = locationProvider.checkLocationSettings(builder.build())
                .filter(new io.reactivex.functions.Predicate<LocationSettingsResult>() {
                    @Override
                    public boolean test(final LocationSettingsResult result) throws Exception {

                        final Status status = result.getStatus();
                        Timber.d("LocationSettingsRequest: %s", status.getStatusMessage());
                        if (status.getStatusCode() == LocationSettingsStatusCodes.SUCCESS) {
                            return true;

                        } else if (status.getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                            // Let the user change the location settings; the result comes back with request code 9000
                            try {
                                status.startResolutionForResult(BaseActivity.this, 9000);
                                // Runs only after the settings screen has been launched; if
                                // launching throws, this line is skipped.
                                WeatherViews.disposeQuietly(settingsDisposable);
                            } catch (IntentSender.SendIntentException e) {
                                // Failure is only logged; the result is still filtered out, so the
                                // chain completes without a location.
                                Timber.e(e, "Error opening settings activity.");
                            }
                            return false;
                        } else {
                            return true;
                        }
                    }
                })
                .flatMap(new Function<LocationSettingsResult, ObservableSource<Location>>() {

                    @Override
                    public ObservableSource<Location> apply(final LocationSettingsResult locationSettingsResult) throws Exception {

                        // The location request needs fine-location permission. Without it, no
                        // request is made and the chain ends in an error.
                        if (ActivityCompat.checkSelfPermission(BaseActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                               != PackageManager.PERMISSION_GRANTED) {
                            return io.reactivex.Observable.error(new SecurityException("ACCESS_FINE_LOCATION not granted"));
                        }
                        // With numUpdates set to 1 this yields at most one location.
                        return locationProvider.getUpdatedLocation(locationRequest);
                    }
                })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    @Override
    public void onDestroy() {
        // Each subscription field is null-checked because a screen may be destroyed before it was
        // ever assigned.
        if (locationSubscription != null) {
            locationSubscription.unsubscribe();
        }

        WeatherViews.disposeQuietly(settingsDisposable);

        if (subscription != null) {
            subscription.unsubscribe();
        }
        super.onDestroy();
    }

    /**
     * Called once fine-location permission is confirmed, either directly from
     * checkLocationPermission or from the permission callback.
     */
    public abstract void onLocationReady();

    /**
     * location may be null, as it is on permission denial; finish removes this screen so Back does
     * not return to it.
     */
    protected void startMainActivity(final Location location) {
        final Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("location", location);
        startActivity(intent);
        finish();
    }

    /**
     * Has three outcomes. Available services fake a successful 9001 result, which leads to
     * checkLocationSettings. A fixable error shows a dialog whose result returns to
     * onActivityResult with code 9001, and cancelling it closes the screen. Any other error only
     * shows a toast and the flow stops there.
     */
    protected void checkGooglePlayServices() {

        final GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        final int status = api.isGooglePlayServicesAvailable(this);
        if (status == ConnectionResult.SUCCESS) {

            // Google Play Services are available, continue as if the check returned OK
            onActivityResult(9001, RESULT_OK, null);

        } else if (api.isUserResolvableError(status)) {
            api.getErrorDialog(this, status, 9001, new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(final DialogInterface dialog) {
                    finish();
                }
            }).show();

        } else {
            Toast.makeText(this, GoogleApiAvailability.getInstance().getErrorString(status), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // Code 9000 from the settings resolution has no case here, so it goes to the default
        // branch.
        switch (requestCode) {

            case 9001:

                // A failed 9001 result runs the Play Services check again, so the user is asked
                // until the problem is fixed or the dialog is cancelled.
                if (resultCode == RESULT_OK) {
                    checkLocationSettings();

                } else {
                    checkGooglePlayServices();
                }
                break;

            case 1:

                // Logs the account name extra when the result is OK and carries data, then passes
                // the result on unchanged.
                if (resultCode == RESULT_OK && data != null) {
                    Timber.d("email: " + data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
                }
                super.onActivityResult(requestCode, resultCode, data);
                break;

            default:

                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * The rationale check only logs; the request with code 9002 is made either way. Permission
     * already held skips the request and goes straight to onLocationReady.
     */
    protected void checkLocationPermission() {

        final int hasLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (hasLocationPermission != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                Timber.d("shouldShowRequestPermissionRationale()");
            }

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    9002);

        } else {
            onLocationReady();
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {

        switch (requestCode) {

            case 9002:

                // Exactly one permission was requested, so exactly one result is expected; an
                // empty array, as sent for an interrupted request, counts as denial.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Timber.d("Permission Granted.");
                    onLocationReady();

                } else {
                    Timber.d("Permission Denied");

                    // Clearing the flag means a later denial takes the other branch and opens the
                    // main screen with a null location.
                    if (settingsStore.isGpsRequired()) {
                        settingsStore.setGpsRequired(false);
                        startSearchActivity(this);

                    } else {
                        startMainActivity(null);
                    }
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }


    /**
     * The error extras hold string resource ids, not texts. The given activity is used only to
     * build the intent; this activity is the one that starts it and finishes.
     */
    protected void startSearchActivity(final AppCompatActivity activity) {

        final Intent intent = new Intent(activity, SearchActivity.class);
        intent.putExtra("error.title", R.string.could_not_find_location_title);
        intent.putExtra("error.code", R.string.could_not_find_location_msg);
        intent.putExtra("activity.tag", SplashActivity.TAG);
        startActivity(intent);
        finish();
    }

    /**
     * Stores the current instant in UTC, so a later comparison does not depend on the device's
     * time zone.
     */
    protected void saveTimestamp() {

        final DateTime lastUpdate = DateTime.now(DateTimeZone.UTC);
        Timber.d("save DateTime [UTC]: " + lastUpdate);
        settingsStore.setEnterBackgroundTime(lastUpdate);
    }

    protected void showLocationError(final AppCompatActivity activity) {
        // Showing a dialog on a finishing activity can fail because its window may already be
        // gone. The dialog cannot be cancelled, and OK only dismisses it.
        if (!activity.isFinishing()) {
            new AlertDialog.Builder(activity)
                    .setTitle(getString(R.string.could_not_find_location_title))
                    .setMessage(getString(R.string.could_not_find_location_msg))
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    public void finishWithAnimation() {

        // super.finish skips any subclass override of finish; overridePendingTransition must
        // follow finish directly to replace the default exit animation.
        super.finish();
        overridePendingTransition(R.anim.enter_fade, R.anim.exit_right);
    }

    public void startActivityWithAnimation(final Intent intent, final int requestCode) {

        // The transition is set directly after starting so it replaces the default enter animation
        // of the new screen.
        super.startActivityForResult(intent, requestCode);
        overridePendingTransition(R.anim.enter_right, R.anim.exit_fade);
    }
}
