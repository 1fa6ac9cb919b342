/*
 * Shows the current city's past observations in a list, loaded through StatisticsPageFragment's
 * load(), which calls request() and then show() with a complete answer. The adapter is made once
 * in onCreate and handed to each new RecyclerView, so its data outlives the view. show() replaces
 * the list, redraws it and scrolls back to the top. clearHistory() empties it and clears
 * showingProgress so the next resume loads again.
 */
package se.jalrerex.climendo.controller;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import rx.Observable;
import timber.log.Timber;

import se.jalrerex.climendo.adapter.HistoryAdapter;
import se.jalrerex.climendo.helper.DividerDecoration;
import se.jalrerex.climendo.model.HistoricalData;
import se.jalrerex.climendo.service.WeatherService;
import se.jalrerex.climendo_basic.R;

/**
 * Historical page of the statistics screen: past observations for the current city.
 */
public class HistoricalFragment extends StatisticsPageFragment<HistoricalData.HistoricalResult> {

    private RecyclerView historyRecycler;
    private HistoryAdapter historyAdapter;

    public static Fragment newInstance() {
        return new HistoricalFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.d("onCreate()");
        // Made here rather than in onCreateView, so a recreated view shows the history already
        // loaded.
        historyAdapter = new HistoryAdapter(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View historicalView = inflater.inflate(R.layout.statistics_historical_view, container, false);
        historyRecycler = historicalView.findViewById(R.id.historical_rv);
        historyRecycler.setLayoutManager(new LinearLayoutManager(activity));
        historyRecycler.setAdapter(historyAdapter);
        // The divider's side inset comes from a dimension resource, rounded to whole pixels.
        historyRecycler.addItemDecoration(new DividerDecoration(
                ContextCompat.getDrawable(activity, R.drawable.line_divider),
                Math.round(getResources().getDimension(R.dimen.search_suggestion_horizontal_margin))));

        bindViews(historicalView);
        return historicalView;
    }

    @Override
    protected Observable<HistoricalData.HistoricalResult> request(int cityId) {
        return new WeatherService().getHistorical(cityId);
    }

    @Override
    protected boolean isComplete(HistoricalData.HistoricalResult result) {
        return isHistoricalComplete(result);
    }

    @Override
    protected String statusOf(HistoricalData.HistoricalResult result) {
        return result.getStatus();
    }

    @Override
    protected void show(HistoricalData.HistoricalResult result) {
        // The whole list is replaced, never merged. notifyDataSetChanged then redraws every row.
        historyAdapter.setHistory(result.getHistoryDataList());
        historyAdapter.notifyDataSetChanged();
        historyAdapter.scrollToTop();
    }

    /**
     * Empties the list for a new city. The next resume loads that city's history.
     */
    public void clearHistory() {
        historyAdapter.clearHistory();
        historyAdapter.notifyDataSetChanged();
        // Lets onResume() call load() for the new city instead of treating the old request as
        // still running.
        showingProgress = false;
    }
}
