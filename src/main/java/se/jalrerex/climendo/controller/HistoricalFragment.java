package se.jalrerex.climendo.controller;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import timber.log.Timber;

import se.jalrerex.climendo.adapter.HistoryAdapter;
import se.jalrerex.climendo.helper.DividerDecoration;
import se.jalrerex.climendo.model.HistoricalData;
import se.jalrerex.climendo.service.WeatherService;
import se.jalrerex.climendo_basic.R;

/**
 * Historical page of the statistics screen: past observations for the current city. The server
 * answers with a status. "CREATED" carries the data, "PROGRESS" means it is still being compiled
 * (the accuracy dialog tells the user so, and the page asks again) and anything else, like
 * "ERROR", shows the error dialog.
 * Only a complete answer stops the next resume from asking again.
 */
public class HistoricalFragment extends AbstractForecastFragment {

    private RecyclerView historyRecycler;
    private HistoryAdapter historyAdapter;

    /** How long the page waits before asking again while the server answers "PROGRESS". */
    private static final long RETRY_DELAY_MS = 5000;
    private final Handler retryHandler = new Handler();
    /** A page that is not resumed when the time comes asks on its next resume instead. */
    private final Runnable retry = new Runnable() {
        @Override
        public void run() {
            if (isResumed()) {
                loadHistorical();
                showingProgress = true;
            }
        }
    };

    public static Fragment newInstance() {
        return new HistoricalFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.d("onCreate()");
        historyAdapter = new HistoryAdapter(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View historicalView = inflater.inflate(R.layout.statistics_historical_view, container, false);
        historyRecycler = historicalView.findViewById(R.id.historical_rv);
        historyRecycler.setLayoutManager(new LinearLayoutManager(activity));
        historyRecycler.setAdapter(historyAdapter);
        historyRecycler.addItemDecoration(new DividerDecoration(
                ContextCompat.getDrawable(activity, R.drawable.line_divider),
                Math.round(getResources().getDimension(R.dimen.search_suggestion_horizontal_margin))));

        bindViews(historicalView);
        return historicalView;
    }

    @Override
    public void onResume() {
        Timber.d("onResume()");
        super.onResume();
        if (!showingProgress) {
            loadHistorical();
            showingProgress = true;
        }
    }

    /**
     * Unsubscribes any request in flight first, so only one answer at a time reaches the adapter.
     */
    public void loadHistorical() {
        if (forecastSubscription != null) {
            forecastSubscription.unsubscribe();
        }
        showProgress(activity, getCityName());

        WeatherService service = new WeatherService();
        forecastSubscription = service.getHistorical(getCityId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<HistoricalData.HistoricalResult>() {
                    @Override
                    public void call(HistoricalData.HistoricalResult result) {
                        hideProgress();
                        if (isHistoricalComplete(result)) {
                            dismissAccuracyDialog();
                            historyAdapter.setHistory(result.getHistoryDataList());
                            historyAdapter.notifyDataSetChanged();
                            historyAdapter.scrollToTop();
                        } else {
                            showingProgress = false;
                            if (result != null && "PROGRESS".equals(result.getStatus())) {
                                showAccuracyDialog();
                                retryHandler.removeCallbacks(retry);
                                retryHandler.postDelayed(retry, RETRY_DELAY_MS);
                            } else {
                                showAccurateError();
                            }
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Timber.e(throwable);
                        showingProgress = false;
                        hideProgress();
                        showAccurateError();
                    }
                });
    }

    /**
     * Empties the list for a new city. The next resume loads that city's history.
     */
    public void clearHistory() {
        historyAdapter.clearHistory();
        historyAdapter.notifyDataSetChanged();
        showingProgress = false;
    }
}
