/*
 * Shows the multi-day forecast for one city as two linked lists: a row of daily columns on top
 * (the quick glimpse) and a vertical list of periods with sticky date headers. onCreateView wires
 * the widgets, and onResume starts loadWeather and loadMessages. Each weather result goes to both
 * adapters and to the DateHeaderScrollListener, which keeps the selected column in step with
 * scrolling. A result in which a provider reports "nodata" schedules a delayed reload through
 * retryHandler, counted by retryCount. Server messages are filtered by app version and build and
 * shown as dialogs.
 */
package se.jalrerex.climendo.controller;

import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import org.joda.time.DateTimeUtils;
import timber.log.Timber;

import se.jalrerex.climendo.MainActivity;
import se.jalrerex.climendo.adapter.ForecastAdapter;
import se.jalrerex.climendo.adapter.QuickGlimpseAdapter;
import se.jalrerex.climendo.helper.DailyRecyclerView;
import se.jalrerex.climendo.helper.DailyViewLayoutManager;
import se.jalrerex.climendo.helper.DateHeaderScrollListener;
import se.jalrerex.climendo.helper.DividerDecoration;
import se.jalrerex.climendo.helper.PeriodViewLayoutManager;
import se.jalrerex.climendo.helper.WeatherViews;
import se.jalrerex.climendo.model.Forecast;
import se.jalrerex.climendo.model.ForecastData;
import se.jalrerex.climendo.model.Messages;
import se.jalrerex.climendo.service.MessagingService;
import se.jalrerex.climendo.service.WeatherService;
import se.jalrerex.climendo_basic.R;

public class ForecastFragment extends AbstractForecastFragment {
    public static final String TAG = "e";
    /**
     * Read from the "location" argument that newInstance stores; it stays null when the fragment
     * has no arguments.
     */
    private Location location;
    private RecyclerView periodRecycler;
    private Snackbar snackbar;
    private ForecastAdapter periodAdapter;
    private QuickGlimpseAdapter quickGlimpseAdapter;
    private Disposable weatherSubscription;
    private DateHeaderScrollListener scrollListener;
    private DailyRecyclerView quickGlimpseRecycler;
    /**
     * Counts consecutive "nodata" reloads; it is reset to 0 once a result needs no reload or the
     * request fails.
     */
    private int retryCount = 0;
    private final Handler retryHandler = new Handler();
    private Toolbar toolbar;
    private TextView titleView;
    private Disposable messageSubscription;
    private PeriodViewLayoutManager periodLayoutManager;
    /**
     * Starts at creation time, so a forecast tap within 400 ms of creation is ignored as well.
     */
    public long lastClickTime = DateTimeUtils.currentTimeMillis();

    public static Fragment newInstance(Location location) {
        Fragment fragment = new ForecastFragment();
        Bundle args = new Bundle();
        args.putParcelable("location", location);
        fragment.setArguments(args);
        return fragment;
    }

    public static String getLogTag() {
        return ForecastFragment.class.getSimpleName();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Timber.d("onCreate()");
        setHasOptionsMenu(false);
        if (getArguments() != null) {
            // The key must match the one written in newInstance.
            location = getArguments().getParcelable("location");
        }
        // The adapters are created here rather than in onCreateView, so they outlive a recreated
        // view and keep their data.
        periodAdapter = new ForecastAdapter(activity);
        quickGlimpseAdapter = new QuickGlimpseAdapter(activity);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Timber.d("onCreateOptionsMenu");
        menu.clear();
        inflater.inflate(R.menu.menu_main_view, menu);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, final Bundle bundle) {
        Timber.d("onCreateView");
        View forecastView = layoutInflater.inflate(R.layout.main_view, viewGroup, false);

        toolbar = forecastView.findViewById(R.id.toolbar);
        // The toolbar from this layout becomes the activity's action bar, so the title view and
        // home button below belong to this fragment.
        activity.setSupportActionBar(toolbar);
        assert activity.getSupportActionBar() != null;
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setPadding(0, toolbar.getPaddingTop(), 10, toolbar.getPaddingBottom());
        titleView = toolbar.findViewById(R.id.toolbar_title);
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, SearchActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                activity.startActivityForResult(intent, 1001);
            }
        });

        quickGlimpseRecycler = forecastView.findViewById(R.id.quick_glimpse);
        quickGlimpseRecycler.setLayoutManager(new DailyViewLayoutManager(activity));
        quickGlimpseRecycler.setAdapter(quickGlimpseAdapter);
        quickGlimpseRecycler.setHasFixedSize(true);
        quickGlimpseRecycler.setItemAnimator(null);
        quickGlimpseRecycler.setMotionEventSplittingEnabled(false);
        quickGlimpseAdapter.setSelectionListener(new QuickGlimpseAdapter.SelectionListener() {
            @Override
            public void onGlimpseSelected(View view, int index) {
                // The period layout manager's offset is switched on only for columns 1 and 7, and
                // only while WeatherViews.shouldShowPrompt holds; every other tap switches it off.
                if (WeatherViews.shouldShowPrompt(activity) &&
                        (index == 1 || index == 7))
                    periodLayoutManager.setOffsetEnabled(true);
                else
                    periodLayoutManager.setOffsetEnabled(false);
                // Maps the tapped column to the adapter position of that day's first period, so
                // the list scrolls to the day's header.
                int firstIndex = periodAdapter.getFirstPositionForHeader(index);
                Timber.d("column clicked: " + index + ", period list index: " + firstIndex);
                periodRecycler.smoothScrollToPosition(firstIndex);
                quickGlimpseAdapter.refresh();
            }
        });

        periodRecycler = forecastView.findViewById(R.id.period_forecast);
        periodLayoutManager = new PeriodViewLayoutManager(activity,
                LinearLayoutManager.VERTICAL,
                false);
        periodRecycler.setLayoutManager(periodLayoutManager);
        periodRecycler.setAdapter(periodAdapter);
        periodRecycler.addItemDecoration(new DividerDecoration(
                ContextCompat.getDrawable(activity, R.drawable.line_divider),
                Math.round(getResources().getDimension(R.dimen.search_suggestion_horizontal_margin))));
        // No off-screen item views are cached, so each row is bound again when it scrolls back
        // into view.
        periodRecycler.setItemViewCacheSize(0);
        periodRecycler.setHasFixedSize(true);
        periodRecycler.setMotionEventSplittingEnabled(false);
        periodAdapter.setListener(new ForecastAdapter.ForecastListener() {
            @Override
            public void onForecastClicked(ForecastData.Data data) {
                    // Ignore clicks that follow each other too closely.
                    if (Math.abs(lastClickTime - DateTimeUtils.currentTimeMillis()) > 400L) {
                        // Example: taps at 1000 ms and 1300 ms are 300 ms apart, so the second one
                        // is dropped; a tap at 1500 ms is accepted.
                        lastClickTime = DateTimeUtils.currentTimeMillis();
                        ((MainActivity) activity).showForecast(data,getCityName());
                    }
            }

            @Override
            public void onAdClicked() {
                // Tapping the ad row reloads through onReload.
                onReload();
            }
        });
        // Scrolling the period list updates the selected column; it starts with the header ids of
        // the adapter's current data, which loadWeather replaces after each result.
        scrollListener = new DateHeaderScrollListener(periodLayoutManager, quickGlimpseAdapter, quickGlimpseRecycler);
        scrollListener.setDateIndices(periodAdapter.getHeaderIds());
        periodRecycler.addOnScrollListener(scrollListener);

        bindViews(forecastView);

        swipeRefresh = forecastView.findViewById(R.id.swipe_refresh);
        swipeRefresh.setColorSchemeResources(R.color.colorPrimary);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadWeather();
            }
        });

        // The daily columns start out not selectable whenever this view is built.
        if (quickGlimpseAdapter.isSelectable()) {
            quickGlimpseAdapter.setSelectable(false);
        }

        final StickyRecyclerHeadersDecoration headersDecoration = new StickyRecyclerHeadersDecoration(periodAdapter);
        periodRecycler.addItemDecoration(headersDecoration);
        // Only onChanged is overridden, so full notifications such as notifyDataSetChanged rebuild
        // the headers, while the per-item removals in notifyRemovedPeriods leave them as they are.
        periodAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                headersDecoration.invalidateHeaders();
                // The height of the header at position 0 becomes the layout manager's offset.
                View headerView = headersDecoration.getHeaderView(periodRecycler, 0);
                periodLayoutManager.setOffset(headerView.getHeight());
            }
        });
        return forecastView;
    }


    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // The title is set once the activity exists, since updateTitle uses the activity's action
        // bar and fragment manager.
        updateTitle();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Built once the view exists; loadWeather builds it again if it is still null.
        snackbar = WeatherViews.fetchingSnackbar(getView(), activity);
    }

    @Override
    public void onResume() {
        Timber.d("onResume()");
        super.onResume();
        // Analytics
        tracker.setScreenName("main");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        // A load starts here only while showingProgress is false, and the flag is then set, so
        // returning to the fragment does not reload while it stays set.
        if (!showingProgress) {
            loadWeather();
            loadMessages();
            showingProgress = true;
        }
    }

    public void updateTitle() {
        // With an empty back stack, the home button shows the menu icon.
        if (activity.getSupportFragmentManager().getBackStackEntryCount() == 0) {
            assert activity.getSupportActionBar() != null;
            activity.getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(activity, R.drawable.button_menu_statelist));
        }
        titleView.setText(getCityName());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissed so the fetching message does not stay on screen after the fragment leaves the
        // foreground.
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dispose of the weather and message subscriptions, and drop a pending reload.
        retryHandler.removeCallbacksAndMessages(null);
        WeatherViews.disposeQuietly(weatherSubscription);
        WeatherViews.disposeQuietly(messageSubscription);
    }

    public void loadWeather() {
        // Any earlier request is disposed of first, so an older response cannot overwrite the new
        // one or schedule its own retry.
        WeatherViews.disposeQuietly(weatherSubscription);
        String date = WeatherViews.todayDate(activity);
        final int cityId = getCityId();
        Timber.d("updateWeather cityID: %d count: %d", cityId, retryCount);
        // A swipe refresh or a background reload shows the small snackbar while data is already
        // listed; with an empty list the full progress display is used instead, as it is for a
        // first load.
        if (swipeRefresh.isRefreshing() || inBackground) {
            if (snackbar != null) {
                if (periodAdapter != null && periodAdapter.getItemCount() > 0) {
                    if (isVisible()) {
                        snackbar.show();
                    }
                } else {
                    // Ok, let's show the progress dialog after all.
                    showProgress(activity, getCityName());
                }
            } else {
                snackbar = WeatherViews.fetchingSnackbar(getView(), activity);
                if (snackbar != null) {
                    snackbar.show();
                }
            }
        } else {
            showProgress(activity, getCityName());
        }

        WeatherService service = new WeatherService();
        weatherSubscription = service
                .getWeatherForecasts(cityId, date, 10)
                .subscribe(
                        new Consumer<List<ForecastData>>() {
                            @Override
                            public void accept(List<ForecastData> forecasts) throws Exception {
                                Timber.d("onNext");
                                // Each result first updates the title and both adapters, and
                                // passes the new header ids to the scroll listener before the list
                                // is redrawn, so column selection follows the new days.
                                updateTitle();
                                quickGlimpseAdapter.setForecasts(forecasts);
                                periodAdapter.setForecastData(forecasts);
                                scrollListener.setDateIndices(periodAdapter.getHeaderIds());
                                periodAdapter.notifyDataSetChanged();
                                quickGlimpseAdapter.refresh();
                                // If any provider reports "nodata", it reloads after 2000 ms, at
                                // most twice. That makes three requests in all and about 4 s of
                                // extra waiting. onDestroy drops a pending reload, and
                                // loadWeather disposes this subscription before starting
                                // again.
                                if (hasNoDataProvider(forecasts) && retryCount < 2) {
                                    retryCount++;
                                    // Retries run with setInBackground(true); the final result and
                                    // the error path set it back to false.
                                    setInBackground(true);
                                    retryHandler.postDelayed(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    loadWeather();
                                                }
                                            },
                                            2000);
                                } else {
                                    retryCount = 0;
                                    setInBackground(false);
                                    dismissSnackbar(snackbar);
                                    // A complete result selects the first column and scrolls both
                                    // lists back to the top.
                                    quickGlimpseAdapter.setSelectedIndex(0);
                                    quickGlimpseRecycler.smoothScrollToPosition(0);

                                    // Posted so the scroll runs after the queued redraw from
                                    // notifyDataSetChanged rather than against the old items.
                                    periodRecycler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            periodRecycler.smoothScrollToPosition(0);
                                        }
                                    });
                                }
                            }
                        },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable t) throws Exception {
                                // A failure resets the retry count, so the next load can again
                                // retry twice.
                                retryCount = 0;
                                setInBackground(false);
                                dismissSnackbar(snackbar);
                                hideProgress();
                                Timber.e(t);
                                showForecastError();
                                swipeRefresh.setRefreshing(false);
                            }
                        },
                        new Action() {
                            @Override
                            public void run() throws Exception {
                                // On completion the progress display and the swipe indicator end;
                                // the snackbar is dismissed in the onNext branch that does not
                                // retry.
                                hideProgress();
                                swipeRefresh.setRefreshing(false);
                            }
                        }
                );
    }

    /**
     * Walks every forecast's provider map and returns true at the first provider whose no-data
     * text equals "nodata" in any letter case; null entries at any level are skipped, and an empty
     * list gives false.
     */
    private boolean hasNoDataProvider(List<ForecastData> forecasts) {
        for (ForecastData forecast : forecasts) {
            if (forecast != null) {
                ForecastData.Data data = forecast.getData();
                if (data != null) {
                    Map<String, Forecast> providers = data.getProviders();
                    if (providers != null) {
                        for (Map.Entry<String, Forecast> entry : providers.entrySet()) {
                            Forecast fc = entry.getValue();
                            if (fc != null) {
                                String noData = fc.getNoData();
                                if (noData != null && noData.equalsIgnoreCase("nodata"))
                                    return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    public void refreshPeriods() {
        periodAdapter.refresh();
    }

    public void refreshQuickGlimpse() {
        quickGlimpseAdapter.refresh();
    }

    // Messaging service.
    private void loadMessages() {
        MessagingService service = new MessagingService();
        // Messages come from MessagingService; a failure is only logged, and nothing is shown.
        messageSubscription = service.getMessageContents().subscribe(
                new Consumer<List<Messages.Content>>() {
                    @Override
                    public void accept(List<Messages.Content> messageList) throws Exception {
                        showMessages(messageList);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Timber.e(throwable);
                    }
                });
    }

    /**
     * Stops at the first message whose date equals the last saved one, and also at a null version.
     * The first message's date is saved before it is handled, so the next run stops there.
     */
    private void showMessages(List<Messages.Content> messageList) {
        for (Messages.Content content : messageList) {
            String message = content.getMessage();
            String version = content.getVersion();
            String date = content.getDate();
            Pattern pattern = Pattern.compile("free|paid");
            // Example: if the saved date is D and the list holds dates E, D, F, only E is handled,
            // and E is saved as the new date.
            if (date != null && date.equals(settingsStore.getServerMessageDate()))
                break; // No interest in showing the same message again.
            // Compared by identity with the first element, so only the first message's date is
            // saved, even when it is null.
            if (content == messageList.get(0))
                settingsStore.setServerMessageDate(date);
            // "all" is shown to every version and build.
            if (version != null && version.equals("all")) {
                showMessageDialog(message);
            } else if (version == null) {
                break;
            } else {
                // Example: ">3.2.0free" loses digits and dots to give ">free"; removing
                // "free|paid" leaves the operator ">", and the pattern finds the build "free".
                String versionTag = version.replaceAll("[0-9]", ""); // Remove numbers.
                versionTag = versionTag.replaceAll("\\.", ""); // remove dots.
                String operator = versionTag.replaceAll("free|paid", "");
                Matcher matcher = pattern.matcher(versionTag);
                String build = ""; // Empty when the message names no build.
                if (matcher.find()) {
                    build = matcher.group(0);
                }
                // Currently, we show messages for this specific build or all builds, i e "all".
                int messageVersion = versionNumber(version);
                // The app's own version is compared as 3.4.0, which is 3004000 in versionNumber's
                // form.
                int appVersion = versionNumber("3.4.0");
                switch (operator) {
                    case ">":
                        if (appVersion > messageVersion && matchesBuild(build)) {
                            showMessageDialog(message);
                        }
                        break;
                    case "<":
                        if (appVersion < messageVersion && matchesBuild(build)) {
                            showMessageDialog(message);
                        }
                        break;
                    // Any other operator, including none, needs an exact match: "3.4.0" shows its
                    // message, while "3.4.1" does not.
                    default:
                        if (appVersion == messageVersion && matchesBuild(build)) {
                            showMessageDialog(message);
                        }
                        break;
                }
            }
        }

    }

    /** Each dot-separated part takes three digits: "3.10.0" gives 3010000, above 3004000. */
    private static int versionNumber(String version) {
        int number = 0;
        // Non-digit, non-dot characters are removed first, so ">3.2.0free" gives 3002000; a
        // version with no digits leaves an empty part, and Integer.parseInt then throws
        // NumberFormatException.
        for (String part : version.replaceAll("[^0-9.]", "").split("\\.")) {
            number = number * 1000 + Integer.parseInt(part);
        }
        return number;
    }

    private boolean matchesBuild(String build) {
        // A message that names no build matches every build; otherwise only "free" matches.
        if (build.equals("")) return true;
        String buildType = "free";
        return build.equals(buildType);
    }

    private void showMessageDialog(String message) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setCancelable(false)
                .create();
        // The dialog is not shown while the activity is finishing.
        if (!activity.isFinishing())
            dialog.show();

        // show() creates the dialog's content, so the custom font and 13.23 sp size are applied
        // only to a shown dialog's message view.
        TextView messageView = dialog.findViewById(android.R.id.message);
        if (messageView != null) {
            Typeface type = ResourcesCompat.getFont(activity, R.font.open_sans_regular);
            messageView.setTypeface(type);
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.23f);
        }
    }

    public void notifyRemovedPeriods() {
        if (periodAdapter != null) {
            // Each removed slot gets its own notifyItemRemoved, in the order of the returned
            // indices; these per-item notices do not reach the onChanged header observer.
            ArrayList<Integer> removeIndices = periodAdapter.removeEmptySlots();
            if (removeIndices != null && removeIndices.size() > 0)
                for (int index : removeIndices) {
                    periodAdapter.notifyItemRemoved(index);
                }
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // Restore previous state.
            Parcelable listState =
                    savedInstanceState.getParcelable("main.view.recycler.view");
            // Restores the period list's scroll position from the key that onSaveInstanceState
            // writes; the view from onCreateView already exists at this point.
            periodRecycler.getLayoutManager().onRestoreInstanceState(listState);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Save current state before configuration change.
        if (periodRecycler != null && periodRecycler.getLayoutManager() != null) {
            Parcelable listState = periodRecycler.getLayoutManager().onSaveInstanceState();
            savedInstanceState.putParcelable("main.view.recycler.view", listState);
        }
    }


}
