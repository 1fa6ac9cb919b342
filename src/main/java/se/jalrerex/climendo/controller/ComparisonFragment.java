/*
 * Lists the providers of one forecast entry for a city. The entry and the city name arrive as
 * fragment arguments: onCreate reads them, onCreateView fills a RecyclerView through
 * ComparisonAdapter, and onResume writes the city, day and hour into the toolbar. updateData swaps
 * in new values and rebuilds the view by detaching and reattaching the fragment. Between
 * beginTransition and endTransition, onCreateAnimation returns a zero-length animation; otherwise
 * the entering view is raised while its animation runs. Clicking an ad in the list calls the
 * inherited onReload, and onDestroy destroys the adapter's ad view.
 */
package se.jalrerex.climendo.controller;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import timber.log.Timber;

import se.jalrerex.climendo.adapter.ComparisonAdapter;
import se.jalrerex.climendo.helper.DividerDecoration;
import se.jalrerex.climendo.helper.WeatherViews;
import se.jalrerex.climendo.model.ForecastData;
import se.jalrerex.climendo_basic.R;

public class ComparisonFragment extends AbstractForecastFragment {

    public static final  String  KEY_PREFIX    = "b";
    /**
     * With the prefix the keys become "b.comparison.data" and "b.city.name".
     */
    public final static String  ARG_COMPARISON_DATA = KEY_PREFIX + ".comparison.data";
    private final static String  ARG_CITY_NAME       = KEY_PREFIX + ".city.name";
    private                 String  cityName;

    private         Toolbar                  toolbar;
    private         TextView                 toolbarTitle;
    private         TextView                 toolbarSubtitle;
    private         ImageButton              backButton;
    private 		ComparisonAdapter 		   comparisonAdapter;


    /**
     * While true, onCreateAnimation returns a zero-length animation and resets the view's
     * elevation.
     */
    private boolean transitionActive = false;
    /**
     * updateViewContent reads its day and period on every resume, so it must be non-null by then.
     */
    private  ForecastData.Data comparisonData;

    public static ComparisonFragment newInstance(ForecastData.Data comparisonData,
                                                         String cityName) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_COMPARISON_DATA, comparisonData);
        args.putString(ARG_CITY_NAME, cityName);
        ComparisonFragment fragment = new ComparisonFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static String getKeyPrefix() {return KEY_PREFIX; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both fields stay null.
        if (getArguments() != null) {
            comparisonData   = getArguments().getParcelable(ARG_COMPARISON_DATA);
            cityName             = getArguments().getString(ARG_CITY_NAME);
        }

        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Timber.d("onCreateView");

        View rootView = inflater.inflate(R.layout.comparison_view, container, false);

        toolbar = rootView.findViewById(R.id.toolbar);
        // The toolbar replaces the activity's action bar each time the view is created.
        activity.setSupportActionBar(toolbar);
        assert activity.getSupportActionBar() != null;

        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setDisplayShowTitleEnabled(false);

        toolbarTitle = ((TextView) rootView.findViewById(R.id.toolbar_title));
        toolbarSubtitle = ((TextView) rootView.findViewById(R.id.toolbar_subtitle));

        backButton = ((ImageButton) rootView.findViewById(R.id.back_button));
        // The on-screen back button behaves like the system back key.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });

        RecyclerView comparisonRecycler = rootView.findViewById(R.id.comparison_rv);
        comparisonRecycler.setLayoutManager(new LinearLayoutManager(activity));

        // Without data no adapter is set and the list stays empty. refreshComparison and onDestroy
        // check for that null adapter.
        if (comparisonData != null) {
            comparisonAdapter = new ComparisonAdapter(activity, comparisonData.getProviders());
			comparisonRecycler.setAdapter(comparisonAdapter);
            comparisonAdapter.setListener(new ComparisonAdapter.AdListener() {

                @Override
                public void onAdClicked() {
                    onReload();
                }
            });

        }

        // The divider inset comes from a dimension in pixels, rounded to an int.
        comparisonRecycler.addItemDecoration(new DividerDecoration(ContextCompat.getDrawable(activity, R.drawable.line_divider), Math.round(getResources().getDimension(R.dimen.search_suggestion_horizontal_margin))));

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items added by the activity or other fragments, so only this
        // screen's menu shows.
        menu.clear();
        inflater.inflate(R.menu.menu_comparison_view, menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each link in the chain is null-checked before the ad view is destroyed.
        if (comparisonAdapter != null && comparisonAdapter.admobHolder != null && comparisonAdapter.admobHolder.adView != null) {

            comparisonAdapter.admobHolder.adView.destroy();
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        tracker.setScreenName("comparison");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        assert activity.getSupportActionBar() != null;
        // This runs on every resume and also turns off the up indicator that onCreateView turned
        // on, so the custom back button is the way back.
        updateViewContent(cityName);
    }

    @Override
    public Animation onCreateAnimation(int transit, final boolean enter, int nextAnim) {
        Animation animation;
        if (transitionActive) {
            animation = new Animation() {
            };
            animation.setDuration(0);
            ViewCompat.setTranslationZ(getView(), 0);
        }
        else {
            // A nextAnim of 0 means no animation resource was given, so a plain Animation with no
            // effect is returned.
            if (nextAnim == 0) {
                animation = new Animation() {
                };
            }
            else {
                animation = AnimationUtils.loadAnimation(activity, nextAnim);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    public float translationZ;
                    public void onAnimationStart(Animation animation) {
                        if (getView() != null) {
                            if (enter) {

                                // Raise the entering view while it animates
                                translationZ = ViewCompat.getTranslationZ(getView());
                                // The entering view is lifted above the exiting one while it
                                // animates, and set back when the animation ends.
                                ViewCompat.setTranslationZ(getView(), 100);

                            }
                        }
                    }
                    public void onAnimationEnd(Animation animation) {
                        // Only the entering view was raised in onAnimationStart, so only it gets
                        // its saved elevation back.
                        if (getView() != null && enter) {
                            ViewCompat.setTranslationZ(getView(), translationZ);
                        }
                    }
                    public void onAnimationRepeat(Animation animation) {}
                });
            }
        }
        return animation;
    }


    public void refreshComparison() {
        // Drops the adapter's trailing placeholder rows; it does nothing when no adapter was set.
        if (comparisonAdapter != null) {
            comparisonAdapter.removeTrailingPlaceholders();
        }
    }

    private void updateViewContent(String cityName) {
        assert activity.getSupportActionBar() != null;

        activity.getSupportActionBar().setHomeAsUpIndicator(null);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        toolbarTitle.setText(cityName);

        // The subtitle is the formatted day, a space, and the period turned into a string and
        // formatted as an hour with the user's settings.
        String time = WeatherViews
                .formatDateTime("yyyy-MM-dd", "EEEE", comparisonData.getDay(), activity);

        time = time + " " + WeatherViews.formatHour(String.valueOf(comparisonData.getPeriod()), settingsStore);
        toolbarSubtitle.setText(time);
    }

    public void beginTransition() {
        transitionActive = true;
    }

    public void endTransition() {
        transitionActive = false;
    }

    public void updateData(ForecastData.Data comparisonData, String cityName) {
        // The arguments keep the values for a recreated fragment. An added fragment builds its
        // view again, so the list and the toolbar show them at once.
        this.comparisonData = comparisonData;
        this.cityName = cityName;
        // Requires the arguments bundle that newInstance sets; getArguments() returns null for a
        // fragment made without one.
        getArguments().putParcelable(ARG_COMPARISON_DATA, comparisonData);
        getArguments().putString(ARG_CITY_NAME, cityName);
        if (isAdded()) {
            // commitAllowingStateLoss does not throw if the activity has already saved its state.
            getFragmentManager().beginTransaction().detach(this).attach(this).commitAllowingStateLoss();
        }

    }
}
