/*
 * Runs a city search screen. Text typed into the search field is shared between one subscriber
 * that toggles the hint and the recent list and a CitySearchService stream that supplies
 * suggestions. Picking a city saves it and either opens MainActivity, when launched from the
 * splash screen, or finishes with result 1002. The my-location path goes through the permission
 * request (9002), onLocationReady and the inherited Play Services check, then into
 * fetchCurrentLocation. That method turns a GPS fix into LocationData, saves it, and finishes with
 * 1003 or starts the main screen. The search subscriptions are created in onResume and disposed in
 * onStop, while the close-button subscription lives from onCreate to onDestroy.
 */
package se.jalrerex.climendo.controller;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.jakewharton.rxbinding2.view.RxView;
import com.jakewharton.rxbinding2.widget.RxTextView;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import timber.log.Timber;

import java.util.List;
import java.util.concurrent.TimeUnit;

import se.jalrerex.climendo.BaseActivity;
import se.jalrerex.climendo.MainActivity;
import se.jalrerex.climendo.SplashActivity;
import se.jalrerex.climendo.adapter.SearchAdapter;
import se.jalrerex.climendo.helper.DividerDecoration;
import se.jalrerex.climendo.helper.WeatherViews;
import se.jalrerex.climendo.model.CityDetail;
import se.jalrerex.climendo.model.LocationData;
import se.jalrerex.climendo.service.CitySearchService;
import se.jalrerex.climendo_basic.R;

public class SearchActivity extends BaseActivity {

    private EditText searchField;
    private RecyclerView suggestionsList;
    private ImageButton closeButton;
    private TextView hintView;
    private Disposable suggestionsSubscription;
    /**
     * Tag of the launching activity. It decides whether a finished search starts MainActivity or
     * returns a result code to the caller.
     */
    private String callerName;
    private SearchAdapter adapter;
    private Disposable closeSubscription;
    private Disposable textSubscription;
    private FrameLayout progressContainer;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        searchField = findViewById(R.id.search_text);
        suggestionsList = findViewById(R.id.search_suggestions);
        closeButton = findViewById(R.id.search_close_button);
        hintView = findViewById(R.id.search_hint);
        progressContainer = findViewById(R.id.progress_bar_container);

        adapter = new SearchAdapter(this, repository);

        suggestionsList.setLayoutManager(new LinearLayoutManager(this));
        suggestionsList.setAdapter(adapter);
        // Disables splitting multi-touch across children, so two rows cannot be tapped at the same
        // moment.
        suggestionsList.setMotionEventSplittingEnabled(false);
        suggestionsList.addItemDecoration(
                new DividerDecoration(
                        ContextCompat.getDrawable(this, R.drawable.line_divider),
                        Math.round(getResources().getDimension(R.dimen.search_suggestion_horizontal_margin))));

        // Sticky headers are added only from API 14.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            final StickyRecyclerHeadersDecoration headersDecoration = new StickyRecyclerHeadersDecoration(adapter);
            suggestionsList.addItemDecoration(headersDecoration);
            // A full data change invalidates the cached sticky headers so they are rebuilt for the
            // new rows.
            adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    headersDecoration.invalidateHeaders();
                }
            });
        }

        // Closes the screen when the field is empty, otherwise clears the text
        closeSubscription = RxView.clicks(closeButton)
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(final Object o) throws Exception {
                        if (searchField.length() == 0) {
                            setResult(RESULT_CANCELED);
                            WeatherViews.hideKeyboard(SearchActivity.this);
                            // Back is delayed 250 ms after the keyboard is asked to hide.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    SearchActivity.this.onBackPressed();
                                }
                            }, 250);
                        } else {
                            searchField.setText("");
                        }
                    }
                });

        adapter.setListener(new SearchAdapter.SearchListener() {
            @Override
            public void onCitySelected(final CityDetail cityDetail) {
                // A null selection does nothing, and the screen stays open.
                if (cityDetail != null) {
                    WeatherViews.saveCity(cityDetail, repository);

                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Search")
                            .setAction("Choose")
                            .setLabel(cityDetail.getName())
                            .build());

                    // A chosen city means the app no longer follows GPS; the location path sets
                    // this flag back to true.
                    settingsStore.setGpsRequired(false);

                    // The constant-first equals is null-safe, so a missing callerName takes the
                    // result path.
                    if (SplashActivity.TAG.equals(callerName)) {
                        Intent intent = new Intent(SearchActivity.this, MainActivity.class);
                        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and removes
                        // activities above it instead of stacking a new one.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                        finish();
                    } else {
                        setResult(1002);
                        finish();
                    }
                }
            }

            @Override
            public void onMyLocationClicked() {
                // With permission already granted it goes straight to onLocationReady; otherwise
                // request code 9002 brings the answer to onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(SearchActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    onLocationReady();
                } else {
                    ActivityCompat.requestPermissions(
                            SearchActivity.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            9002);
                }
            }

            @Override
            public void onCityClicked() {
                // After a city is clicked, both text streams stop, so further input cannot replace
                // the list before the screen closes.
                WeatherViews.disposeQuietly(suggestionsSubscription);
                WeatherViews.disposeQuietly(textSubscription);
            }
        });

        // Launch extras are read only on first creation. After recreation callerName comes from
        // the saved state under the same key.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                callerName = extras.getString("activity.tag");
                int messageResource = extras.getInt("error.code", 0);
                int titleResource = extras.getInt("error.title", 0);

                // The dialog needs both a title and a message resource; if either is 0, no dialog
                // is shown.
                if (messageResource != 0 && titleResource != 0) {
                    new AlertDialog.Builder(this)
                            .setTitle(getString(titleResource))
                            .setMessage(getString(messageResource))
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
            }
        } else {
            callerName = savedInstanceState.getString("activity.tag");
        }
    }

    private void fetchCurrentLocation() {
        // Disposes any earlier location attempt, so only one lookup runs at a time.
        WeatherViews.disposeQuietly(settingsDisposable);

        if (locationObservable == null) {
            showLocationError(this);
        } else {
            settingsDisposable = locationObservable
                    .flatMap(new Function<Location, ObservableSource<LocationData>>() {
                        @Override
                        public ObservableSource<LocationData> apply(final Location location) throws Exception {
                            if (location != null) {
                                Timber.d("GPS: lat: " + location.getLatitude() + ", lon: " + location.getLongitude());
                                CitySearchService citySearchService = new CitySearchService();
                                // locateGps takes longitude first and latitude second, the reverse
                                // of the log line above.
                                return citySearchService.locateGps(location.getLongitude(), location.getLatitude());
                            } else {
                                progressContainer.setVisibility(View.GONE);
                                Timber.d("Unable to get GPS");
                                showLocationError(SearchActivity.this);
                                return null;
                            }
                        }
                    })
                    .timeout(30, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                    .doOnSubscribe(new Consumer<Disposable>() {
                        @Override
                        public void accept(final Disposable disposable) throws Exception {
                            Timber.d("Acquiring GPS location now...");
                            progressContainer.setVisibility(View.VISIBLE);
                        }
                    })
                    .doAfterTerminate(new Action() {
                        @Override
                        public void run() throws Exception {
                            progressContainer.setVisibility(View.GONE);
                            Timber.d("doAfterTerminate");
                        }
                    })
                    .subscribe(new Consumer<LocationData>() {
                        @Override
                        public void accept(final LocationData locationData) throws Exception {
                            progressContainer.setVisibility(View.GONE);

                            if (locationData != null) {
                                Timber.d("onNext: %s", locationData.getName());
                            }

                            // Disposing after the first value means only the first resolved
                            // location is used.
                            WeatherViews.disposeQuietly(settingsDisposable);
                            // The location is saved even when locationData is null; the null check
                            // above only guards the log line.
                            WeatherViews.saveLocation(locationData, repository);
                            settingsStore.setGpsRequired(true);

                            if (SplashActivity.TAG.equals(callerName)) {
                                startMainActivity(null);
                            } else {
                                // 1003 tells the caller that a GPS location was chosen, as opposed
                                // to 1002 for a picked city.
                                setResult(1003);
                                finish();
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(final Throwable throwable) throws Exception {
                            progressContainer.setVisibility(View.GONE);
                            Timber.e(throwable);
                            showLocationError(SearchActivity.this);
                        }
                    });
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        WeatherViews.disposeQuietly(settingsDisposable);
        WeatherViews.disposeQuietly(suggestionsSubscription);
        WeatherViews.disposeQuietly(textSubscription);
        // Disposing does not trigger doAfterTerminate, so the progress view is hidden here
        // explicitly.
        progressContainer.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The close subscription is created once in onCreate, so it is disposed only when the
        // activity is destroyed.
        WeatherViews.disposeQuietly(closeSubscription);
    }

    @Override
    protected void onResume() {
        super.onResume();

        tracker.setScreenName("search");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Resubscribes on every resume because onStop disposed the previous text streams.
        observeSearchInput();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            // Result of the location-settings prompt: OK retries the lookup, while cancel shows
            // the error and stops any running attempt.
            case 9000:
                switch (resultCode) {
                    case RESULT_OK:
                        Timber.d("User enabled location");
                        fetchCurrentLocation();
                        break;
                    case RESULT_CANCELED:
                        Timber.d("User cancelled enabling location");
                        showLocationError(SearchActivity.this);
                        progressContainer.setVisibility(View.GONE);
                        WeatherViews.disposeQuietly(settingsDisposable);
                        break;
                }
                break;
            // If the Play Services resolution did not succeed, the check runs again; otherwise
            // location settings are checked and the lookup starts.
            case 9001:
                if (resultCode != RESULT_OK) {
                    checkGooglePlayServices();
                } else {
                    checkLocationSettings();
                    fetchCurrentLocation();
                }
                break;
        }
    }

    @Override
    public void onLocationReady() {
        checkGooglePlayServices();
    }

    private void observeSearchInput() {
        WeatherViews.disposeQuietly(suggestionsSubscription);
        WeatherViews.disposeQuietly(textSubscription);

        final CitySearchService citySearchService = new CitySearchService();
        // share() lets the hint subscriber and the suggestion stream use one listener on the field
        // instead of each adding its own.
        final Observable<String> search = RxTextView.textChanges(searchField).map(new Function<CharSequence, String>() {
            @Override
            public String apply(final CharSequence charSequence) throws Exception {
                return charSequence.toString();
            }
        }).share();

        textSubscription = search.subscribe(new Consumer<String>() {
            @Override
            public void accept(final String text) throws Exception {
                // Empty text shows the hint and the recent list; any text hides the hint, and
                // suggestions come from the other stream.
                switch (text.length()) {
                    case 0:
                        hintView.setVisibility(View.VISIBLE);
                        adapter.showRecent();
                        break;
                    case 1:
                        hintView.setVisibility(View.GONE);
                        break;
                    default:
                        hintView.setVisibility(View.GONE);
                        break;
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(final Throwable throwable) throws Exception {
                Timber.e(throwable);
            }
        });

        suggestionsSubscription = citySearchService.searchCities(search).subscribe(new Consumer<List<CityDetail>>() {
            @Override
            public void accept(final List<CityDetail> results) throws Exception {
                // An empty result brings back the recent list regardless of what is typed.
                if (results.size() == 0) {
                    adapter.showRecent();
                } else if (searchField.getText().length() >= 2) {
                    hintView.setVisibility(View.GONE);
                    adapter.showSuggestions(results);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(final Throwable throwable) throws Exception {
                Timber.w(throwable.getLocalizedMessage());
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 9002:
                // One permission was requested, so exactly one grant result is expected and must
                // be granted.
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Timber.d("Permission Granted");
                    onLocationReady();
                } else {
                    Timber.d("Permission Denied");
                    showLocationError(SearchActivity.this);
                }
                break;
            // Other request codes are ignored here.
            default:
                break;
        }
    }
}
