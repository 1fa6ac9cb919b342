package se.jalrerex.climendo.controller;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import timber.log.Timber;

import se.jalrerex.climendo.adapter.StatisticsPagerAdapter;
import se.jalrerex.climendo.helper.CustomViewPager;
import se.jalrerex.climendo_basic.R;

/**
 * Statistics screen for the current city: a tab row over a pager holding the historical page
 * (position 0) and the accuracy page (position 1). The pager adapter is made once, in onCreate,
 * so a recreated view shows the same page fragments again.
 */
public class StatisticsTabsFragment extends AbstractForecastFragment {

    private static final String TAG = "f";

    public StatisticsPagerAdapter pagerAdapter;
    public CustomViewPager viewPager;
    private TabLayout tabLayout;
    private Toolbar toolbar;
    private TextView titleView;

    public static Fragment newInstance() {
        return new StatisticsTabsFragment();
    }

    public static String getFragmentTag() {
        return TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        Timber.d("onCreate()");
        // The pages live in the child fragment manager, which keeps them while this fragment is
        // detached.
        pagerAdapter = new StatisticsPagerAdapter(getChildFragmentManager(), activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View statisticsView = inflater.inflate(R.layout.statistics_tabs_view, container, false);
        toolbar = statisticsView.findViewById(R.id.toolbar);

        activity.setSupportActionBar(toolbar);
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        titleView = statisticsView.findViewById(R.id.toolbar_title);

        viewPager = statisticsView.findViewById(R.id.statistics_pager);
        viewPager.setAdapter(pagerAdapter);
        tabLayout = statisticsView.findViewById(R.id.statistics_tabs);
        tabLayout.setupWithViewPager(viewPager);
        return statisticsView;
    }

    @Override
    public void onResume() {
        Timber.d("onResume()");
        super.onResume();
        // Analytics
        tracker.setScreenName("statistics");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        titleView.setText(getCityName());
    }

    /**
     * Shows the page at the given position, 0 for historical and 1 for accuracy. Does nothing
     * before the first view has been made.
     */
    public void setSelectedPage(int page) {
        if (viewPager != null) {
            viewPager.setCurrentItem(page);
        }
    }
}
