/*
 * Shows the hourly forecast for the current city in one list with sticky headers and dividers. The
 * view's toolbar becomes the action bar, and the list's adapter is created once in onCreate, so it
 * outlives view recreation. onResume, a swipe refresh and a retry all go through loadHourlyData,
 * which picks a snackbar or the full progress display and then subscribes to WeatherService. The
 * result replaces the adapter's data, and the list scrolls to the top. Other classes can redraw
 * the list with refreshAdapter or remove its ad rows with notifyRemovedItems.
 */
package se.jalrerex.climendo.controller;

import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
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

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import se.jalrerex.climendo.adapter.HourlyAdapter;
import se.jalrerex.climendo.helper.DividerDecoration;
import se.jalrerex.climendo.helper.RecyclerTouchListener;
import se.jalrerex.climendo.helper.WeatherViews;
import se.jalrerex.climendo.model.HourlyData;
import se.jalrerex.climendo.service.WeatherService;
import se.jalrerex.climendo_basic.R;
import timber.log.Timber;

public class HourlyFragment extends AbstractForecastFragment {
    public static final String TAG = "d";
    private RecyclerView hourlyRecycler;
    private HourlyAdapter hourlyAdapter;
    /**
     * Kept so a recreated view can unregister the previous view's header observer before adding
     * its own.
     */
    private RecyclerView.AdapterDataObserver headersObserver;
    private Snackbar snackbar;
    /**
     * Holds only the latest hourly request; each new load and onDestroy dispose of it.
     */
    private Disposable subscription;
    private String page;
    private Toolbar toolbar;
    private TextView titleView;


    public static Fragment newInstance(String page) {
        Bundle bundle = new Bundle();
        bundle.putString("page", page);
        Fragment fragment = new HourlyFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public static String getLogTag() {
        return TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The fragment must be built through newInstance: without arguments, getArguments() is
        // null and this line throws.
        page = args.getString("page");
        setHasOptionsMenu(false);

        Timber.d("onCreate()");
        hourlyAdapter = new HourlyAdapter(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Timber.i("onCreateView");
        View hourlyView = inflater.inflate(R.layout.hourly_view, container, false);
        toolbar = hourlyView.findViewById(R.id.toolbar);

        activity.setSupportActionBar(toolbar);
        assert activity.getSupportActionBar() != null;
        // Unlike the forecast view, this toolbar shows no up or home button and no built-in title;
        // the title goes into titleView.
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
        titleView = hourlyView.findViewById(R.id.toolbar_title);

        hourlyRecycler = hourlyView.findViewById(R.id.hourly_rv);
        hourlyRecycler.setAdapter(hourlyAdapter);
        hourlyRecycler.setLayoutManager(new LinearLayoutManager(activity));
        hourlyRecycler.addItemDecoration(new DividerDecoration(
                ContextCompat.getDrawable(activity, R.drawable.line_divider),
                Math.round(getResources().getDimension(R.dimen.search_suggestion_horizontal_margin))));

        bindViews(hourlyView);

        swipeRefresh = hourlyView.findViewById(R.id.swipe_refresh);
        swipeRefresh.setColorSchemeResources(R.color.colorPrimary);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadHourlyData();
            }
        });

        // The sticky headers and their observer are added only on API level 14 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            final StickyRecyclerHeadersDecoration headersDecoration = new StickyRecyclerHeadersDecoration(hourlyAdapter);
            hourlyRecycler.addItemDecoration(headersDecoration);
            // Only full-data changes such as notifyDataSetChanged clear the cached header views.
            // Per-item notifications like those in notifyRemovedItems do not reach this observer.
            // The adapter outlives the view, so the last view's observer goes first.
            if (headersObserver != null) {
                hourlyAdapter.unregisterAdapterDataObserver(headersObserver);
            }
            hourlyAdapter.registerAdapterDataObserver(headersObserver = new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    headersDecoration.invalidateHeaders();
                }
            });
        }
        // Item taps are only logged.
        hourlyRecycler.addOnItemTouchListener(new RecyclerTouchListener(activity, new RecyclerTouchListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Timber.i("AdMob Header clicked: " + position);
            }
        }));
        // When the adapter asks to scroll to the top, the fragment reloads through onReload.
        hourlyAdapter.setListener(new HourlyAdapter.ScrollToTopListener() {
            @Override
            public void onScrollToTop() {
                onReload();
            }
        });
        return hourlyView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        snackbar = WeatherViews.fetchingSnackbar(getView(), activity);
    }

    private void updateTitle() {
        titleView.setText(getCityName());
    }

    @Override
    public void onResume() {
        Timber.d("onResume()");
        super.onResume();
        // Analytics
        tracker.setScreenName("hourly");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        // The data loads only while showingProgress is false; the title is refreshed on every
        // resume.
        if (!showingProgress) {
            loadHourlyData();
            showingProgress = true;
        }
        updateTitle();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        WeatherViews.disposeQuietly(subscription);
    }

    public void loadHourlyData() {
        WeatherViews.disposeQuietly(subscription);
        int cityId = getCityId();
        // Same choice as the forecast screen: a swipe refresh or a background load shows the
        // snackbar while rows exist, and the full progress display otherwise.
        if (swipeRefresh.isRefreshing() || inBackground) {
            if (snackbar != null) {
                if (hourlyAdapter != null && hourlyAdapter.getItemCount() > 0) {
                    if (isVisible()) {
                        snackbar.show();
                    }
                } else {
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
        subscription = service.getHourlyForecasts(cityId).subscribe(
                new Consumer<List<HourlyData>>() {
                    @Override
                    public void accept(List<HourlyData> list) throws Exception {
                        Timber.d("onNext()");
                        hourlyAdapter.setData(list);
                        // The full notification lets the header observer rebuild the sticky
                        // headers before the adapter scrolls to the top.
                        hourlyAdapter.notifyDataSetChanged();
                        hourlyAdapter.scrollToTop();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Timber.e(throwable);
                        hideProgress();
                        dismissSnackbar(snackbar);
                        // A failure closes both progress indicators before the error is shown and
                        // the swipe indicator stops.
                        showForecastError();
                        swipeRefresh.setRefreshing(false);
                    }
                }, new Action() {
                    @Override
                    public void run() throws Exception {
                        hideProgress();
                        // Unlike the forecast screen, completion here also dismisses the snackbar.
                        dismissSnackbar(snackbar);
                        swipeRefresh.setRefreshing(false);
                    }
                });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Timber.d("onCreateOptionsMenu");
        menu.clear();
        inflater.inflate(R.menu.menu_comparison_view, menu);
    }

    public void refreshAdapter() {
        // A full change notification, so the sticky headers are rebuilt as well.
        hourlyAdapter.notifyDataSetChanged();
    }

    public void notifyRemovedItems() {
        if (hourlyAdapter != null) {
            // Each returned index gets its own removal notice, in the returned order; these do not
            // trigger onChanged, so the cached headers stay as they are.
            ArrayList<Integer> removeIndices = hourlyAdapter.removeAdMobEntries();
            if (removeIndices != null && removeIndices.size() > 0)
                for (int index : removeIndices) {
                    hourlyAdapter.notifyItemRemoved(index);
                }
        }
    }
}
