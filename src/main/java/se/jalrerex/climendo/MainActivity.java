/*
 * Hosts a four-tab bottom bar in which each tab owns one fragment in the R.id.content container.
 * onTabUnselected records the tab being left, and onTabSelected detaches that tab's fragment and
 * then attaches or adds the new one in a single transaction. On the main tab, showForecast
 * reorders the provider map and pushes a comparison fragment onto the back stack; back presses and
 * reselecting the tab pop it again. The allowCommit flag is cleared in onSaveInstanceState and set
 * in onCreate and onResumeFragments. It decides whether these fragment changes run, are skipped,
 * or use state-loss commits. Search and menu results, a local ad-removal broadcast and a stale
 * timestamp on resume all reach the forecast, hourly and statistics fragments by looking them up
 * by tag.
 */
package se.jalrerex.climendo;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.transition.Slide;
import android.support.transition.Fade;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cantrowitz.rxbroadcast.RxBroadcast;
import com.google.gson.internal.LinkedTreeMap;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import timber.log.Timber;

import java.util.Map;
import java.util.TreeMap;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import hotchemi.android.rate.AppRate;

import se.jalrerex.climendo.controller.AccuracyFragment;
import se.jalrerex.climendo.controller.AdSpaceFragment;
import se.jalrerex.climendo.controller.ComparisonFragment;
import se.jalrerex.climendo.controller.ForecastFragment;
import se.jalrerex.climendo.controller.HistoricalFragment;
import se.jalrerex.climendo.controller.HourlyFragment;
import se.jalrerex.climendo.controller.MenuActivity;
import se.jalrerex.climendo.controller.SearchActivity;
import se.jalrerex.climendo.controller.StatisticsTabsFragment;
import se.jalrerex.climendo.model.Forecast;
import se.jalrerex.climendo.model.ForecastData;
import se.jalrerex.climendo_basic.R;

public class MainActivity extends BaseActivity implements TabLayout.OnTabSelectedListener {

    /**
     * TAG prefixes the broadcast action and the saved-state key, which keeps both distinct from
     * other classes' keys.
     */
    public static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Action matched by the IntentFilter in localBroadcasts; the sender puts a boolean under
     * EXTRA_DATA_KEY, and only true triggers ad removal.
     */
    public static final String ACTION_REMOVE_ADS = TAG + ".ACTION.REMOVE.ADS";
    public static final String EXTRA_DATA_KEY = MainActivity.class.getName() + "_EXTRA_DATA";
    /**
     * Written in onSaveInstanceState and read back in onRestoreInstanceState to reselect the same
     * tab.
     */
    public static final String TAB_POSITION_KEY = TAG + ".tab.position";

    private TabLayout tabLayout;
    private CoordinatorLayout coordinatorLayout;

    /**
     * Subscription to the ad-removal broadcast. onStart creates it after disposing any earlier
     * one, and onDestroy disposes it, so at most one is live at a time.
     */
    private Disposable broadcastDisposable;

    /**
     * The default of 0 matches the main tab, which is selected first, so the first real switch
     * detaches the main tab's fragment.
     */
    private int lastUnselectedTab;
    /**
     * False from onSaveInstanceState until onResumeFragments. While false, showForecast skips the
     * comparison view, back and reselect do not pop, and tab switches use
     * commitNowAllowingStateLoss. Plain commits at that point would throw IllegalStateException.
     */
    private boolean allowCommit;
    /**
     * Taken from the launching intent on a fresh start. It is handed to
     * ForecastFragment.newInstance both in onCreate and when the main tab has to add its fragment
     * again.
     */
    private Location location;

    @Override protected void onStart() {
        super.onStart();
        // onStart runs again after every onStop without an onDestroy between them, so the old
        // subscription is dropped first to avoid handling each broadcast twice.
        if (broadcastDisposable != null) {
            broadcastDisposable.dispose();
            broadcastDisposable = null;
        }

        broadcastDisposable = localBroadcasts()
                .subscribe(new Consumer<Boolean>() {
                    @Override public void accept(Boolean enable) throws Exception {
                        Timber.d("getLocalBroadcastObservable: " + enable);

                        // remove ads
                        if (enable) {
                            ForecastFragment forecastFragment = (ForecastFragment)
                                    getSupportFragmentManager().findFragmentByTag(ForecastFragment.getLogTag());

                            HourlyFragment hourlyFragment = (HourlyFragment)
                                    getSupportFragmentManager().findFragmentByTag(HourlyFragment.getLogTag());

                            removeAdsFromFragments(forecastFragment, hourlyFragment, null);
                        }
                    }
                });
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the first commitNow below, and so that showForecast works before
        // onResumeFragments has run.
        allowCommit = true;

        setContentView(R.layout.activity_main);
        getWindow().getDecorView().setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));

        tabLayout = findViewById(R.id.footer_tab);
        // The listener is attached only further down, so selecting the first tab here does not
        // reach onTabSelected; the forecast fragment is added by hand instead.
        tabLayout.addTab(tabLayout.newTab(), true); // Main View (always selected at first by default)
        tabLayout.addTab(tabLayout.newTab());       // Hourly View
        tabLayout.addTab(tabLayout.newTab());       // Statistics View
        tabLayout.addTab(tabLayout.newTab());       // Ad Space

        coordinatorLayout = findViewById(R.id.coordinator_layout);

        // Must follow the four addTab calls, because setupTabs loops over getTabCount and indexes
        // two four-entry arrays by tab position.
        setupTabs();
        tabLayout.setOnTabSelectedListener(this);

        // After recreation the fragment manager restores its fragments itself, so the forecast
        // fragment is added only on a fresh start. commitNow makes it findable by tag at once.
        if (savedInstanceState == null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                // Stays null when the extras lack the "location" key, and that null is what
                // ForecastFragment.newInstance then receives.
                location = bundle.getParcelable("location");
            }
            Fragment fragment = ForecastFragment.newInstance(location);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content, fragment, ForecastFragment.getLogTag())
                    .commitNow();
        }


        // Passes AppRate its launch, install-day and remind settings. monitor() records this
        // launch before the check on the next line.
        AppRate.with(this)
                .setInstallDays(0)
                .setRemindInterval(1)
                .setLaunchTimes(5)
                .setDebug(false)
                .monitor();

        AppRate.showRateDialogIfMeetsConditions(this);
    }

    private void setupTabs() {
        // Layouts and icons are looked up by tab position, so both arrays need at least as many
        // entries as there are tabs.
        int[] tabLayouts = new int[]{
                R.layout.tab_custom_view_borderless,
                R.layout.tab_custom_view_borderless,
                R.layout.tab_custom_view_borderless,
                R.layout.tab_custom_view_borderless,
        };

        int tabIcons[] = new int[]{
                R.drawable.main_view_tab_icon,
                R.drawable.hourly_view_tab_icon,
                R.drawable.statistics_view_tab_icon,
                R.drawable.free_ad_space_tab_icon
        };

        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            // The tab layout is passed as parent only for layout parameters; attachToRoot is false
            // because setCustomView places the view in the tab.
            RelativeLayout view = (RelativeLayout) LayoutInflater.from(this).inflate(tabLayouts[i], tabLayout, false);
            ImageView img = view.findViewById(R.id.tab_icon);
            img.setImageDrawable(ContextCompat.getDrawable(this, tabIcons[i]));
            assert tab != null;
            tab.setCustomView(view);
        }
        // setScrollPosition moves only the indicator and does not select a tab, so after this pair
        // the indicator ends on the main tab, which is already selected.
        tabLayout.setScrollPosition(1, 0, true);
        tabLayout.setScrollPosition(0, 0, true);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        Timber.d("onCreateOptionsMenu");
        // The menu follows the selected tab: the main tab gets its own menu, the hourly and
        // statistics tabs share the comparison menu, and the ad tab gets none. Returning true
        // still shows the empty menu.
        switch (tabLayout.getSelectedTabPosition()) {
            case 0:
                getMenuInflater().inflate(R.menu.menu_main_view, menu);
                // The checked state is read from the repository on every rebuild, so
                // invalidateOptionsMenu brings the favourite icon back in line with the stored
                // state.
                boolean bookmarked = repository.isFavourite();
                MenuItem menuItem = menu.findItem(R.id.action_add_to_favourite);
                menuItem.setChecked(bookmarked);
                updateFavouriteIcon(menuItem);
                break;
            case 1:
            case 2:
                getMenuInflater().inflate(R.menu.menu_comparison_view, menu);
                break;
            default:
                break;
        }

        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == R.id.action_add_to_favourite) {
            // The check state is flipped first, so both updateFavouriteIcon and setFavourite read
            // the new value.
            item.setChecked(!item.isChecked());
            updateFavouriteIcon(item);
            setFavourite(item);
            return true;
        }

        if (itemId == R.id.action_search) {
            Intent intent = new Intent(this, SearchActivity.class);
            // REORDER_TO_FRONT brings an existing instance of the screen forward instead of
            // stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivityForResult(intent, 1001);
            return true;
        }

        if (itemId == android.R.id.home) {
            // With nothing on the back stack, home opens the menu screen. With the comparison view
            // stacked, it acts as back and pops it.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                Intent intent = new Intent(this, MenuActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivityForResult(intent, 1004);
            } else {
                onBackPressed();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any of these lookups is null for a tab never opened. Each helper below checks every
        // fragment for null before using it.
        ForecastFragment forecastFragment = (ForecastFragment)
                getSupportFragmentManager().findFragmentByTag(ForecastFragment.getLogTag());

        HourlyFragment hourlyFragment = (HourlyFragment)
                getSupportFragmentManager().findFragmentByTag(HourlyFragment.getLogTag());

        StatisticsTabsFragment statisticsTabsFragment =
                (StatisticsTabsFragment) getSupportFragmentManager().findFragmentByTag(StatisticsTabsFragment.getFragmentTag());

        switch (requestCode) {
            case 1001:
                switch (resultCode) {
                    // Both search result codes lead to the same reset.
                    case 1002:
                        resetFragmentState(forecastFragment, hourlyFragment, statisticsTabsFragment);
                        break;

                    case 1003:
                        resetFragmentState(forecastFragment, hourlyFragment, statisticsTabsFragment);
                        break;

                    default:
                        Timber.d("user cancelled search");
                        break;
                }
                break;

            case 1004:
                switch (resultCode) {
                    case 1007:
                        resetFragmentState(forecastFragment, hourlyFragment, statisticsTabsFragment);
                        break;

                    case MenuActivity.RESULT_OK:
                        // RESULT_OK without an intent carries no flags, so nothing is applied.
                        if (data == null) {
                            break;
                        }

                        // The three flags are read independently with false as default, so one
                        // result can refresh units, remove ads and rebuild the menu together.
                        boolean updateUnit = data.getBooleanExtra("intent_update_unit", false);
                        if (updateUnit) {
                            if (forecastFragment != null) {
                                forecastFragment.refreshPeriods();
                                forecastFragment.refreshQuickGlimpse();
                            }

                            if (hourlyFragment != null) {
                                hourlyFragment.refreshAdapter();
                            }
                        }

                        boolean removeAds = data.getBooleanExtra("intent_remove_ads", false);
                        if (removeAds) {
                            removeAdsFromFragments(forecastFragment, hourlyFragment, null);
                        }

                        boolean updateMainViewOptionMenu = data.getBooleanExtra("intent_update_main_view_options_menu", false);
                        if (updateMainViewOptionMenu) {
                            invalidateOptionsMenu();
                        }
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Brings every hosted view back to a fresh state after the current place changed through
     * search or menu. The forecast fragment retitles and reloads, and the hourly fragment has its
     * background and progress flags cleared. The statistics pager returns to its first page, where
     * accuracy pages are reset and historical pages cleared. Finally the options menu is rebuilt
     * so the favourite check reflects the new place.
     */
    private void resetFragmentState(
            ForecastFragment forecastFragment,
            HourlyFragment hourlyFragment,
            StatisticsTabsFragment statisticsTabsFragment) {

        if (forecastFragment != null) {
            forecastFragment.updateTitle();
            forecastFragment.loadWeather();
        }

        if (hourlyFragment != null) {
            hourlyFragment.setInBackground(false);
            hourlyFragment.setShowingProgress(false);
        }

        if (statisticsTabsFragment != null) {
            // Before the statistics view has built its pager, the adapter or pager is null and
            // there is nothing to reset.
            if (statisticsTabsFragment.pagerAdapter != null && statisticsTabsFragment.viewPager != null) {
                statisticsTabsFragment.setSelectedPage(0);
                int count = statisticsTabsFragment.pagerAdapter.getCount();
                for (int i = 0; i < count; i++) {
                    Fragment fragment = statisticsTabsFragment.pagerAdapter.getFragment(i);
                    // The two instanceof checks are independent, so each page is matched against
                    // both types.
                    if (fragment instanceof AccuracyFragment) {
                        AccuracyFragment accuracyFragment = (AccuracyFragment) fragment;
                        accuracyFragment.setInBackground(false);
                        accuracyFragment.reset();
                    }
                    if (fragment instanceof HistoricalFragment) {
                        HistoricalFragment historicalFragment = (HistoricalFragment) fragment;
                        historicalFragment.setInBackground(false);
                        historicalFragment.clearHistory();
                    }
                }
            }
        }

        // Rebuilding the menu makes onCreateOptionsMenu read isFavourite again for the new current
        // place.
        invalidateOptionsMenu();
    }

    @Override public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
    }

    @Override protected void onResume() {
        super.onResume();
        // Pairs with saveTimestamp in onPause, so the check measures how long the activity was
        // away from the foreground.
        refreshIfStale();
    }

    @Override protected void onPause() {
        super.onPause();
        saveTimestamp();
    }

    @Override public void onDestroy() {
        super.onDestroy();
        if (broadcastDisposable != null) {
            broadcastDisposable.dispose();
            broadcastDisposable = null;
        }
    }

    /**
     * Nothing here depends on a location fix.
     */
    @Override public void onLocationReady() {
        // do nothing
    }

    /**
     * Chooses the icon by setting the state list to checked or to the empty state and taking the
     * drawable it then selects. Example: a checked item gets the state_checked drawable. A null
     * item is ignored.
     */
    private void updateFavouriteIcon(MenuItem menuItem) {
        if (menuItem != null) {
            StateListDrawable stateListDrawable = (StateListDrawable) ContextCompat.getDrawable(
                    this, R.drawable.button_favourite_statelist);

            stateListDrawable.setState(new int[]{
                    menuItem.isChecked() ? android.R.attr.state_checked : android.R.attr.state_empty
            });

            menuItem.setIcon(stateListDrawable.getCurrent());
        }
    }

    /**
     * Checked saves the current place as a favourite, and unchecked removes it; a null item does
     * nothing.
     */
    private void setFavourite(MenuItem menuItem) {
        if (menuItem != null) {
            if (menuItem.isChecked()) {
                repository.saveCurrent();
            } else {
                repository.removeCurrentFavourites();
            }
        }
    }

    /**
     * Example: the background time is 10:00 and the activity resumes at 10:30; 11:00 is not before
     * now, so nothing reloads. Resuming at 11:05 passes the check and reloads the forecast and
     * hourly fragments.
     */
    private void refreshIfStale() {
        DateTime then = settingsStore.getEnterBackgroundTime();

        // Refresh only if timestamp is older than one hour
        if (then.plusHours(1).isBeforeNow()) {

            Timber.d("onResume [need refresh]: " + then.toDateTime(DateTimeZone.UTC));

            ForecastFragment forecastFragment = (ForecastFragment)
                    getSupportFragmentManager().findFragmentByTag(ForecastFragment.getLogTag());

            HourlyFragment hourlyFragment = (HourlyFragment)
                    getSupportFragmentManager().findFragmentByTag(HourlyFragment.getLogTag());

            // No comparison fragment is passed, so an open comparison view is not refreshed here.
            refreshFragments(forecastFragment, hourlyFragment, null);
        } else {
            Timber.d("onResume: " + then.toDateTime(DateTimeZone.UTC));
        }
    }

    /**
     * Notifies each non-null fragment that ad rows are gone. Both callers in this class pass null
     * for the comparison fragment.
     */
    private void removeAdsFromFragments(
            ForecastFragment forecastFragment,
            HourlyFragment hourlyFragment,
            ComparisonFragment comparisonFragment) {

        if (forecastFragment != null) {
            forecastFragment.notifyRemovedPeriods();
        }

        if (hourlyFragment != null) {
            hourlyFragment.notifyRemovedItems();
        }

        if (comparisonFragment != null) {
            comparisonFragment.refreshComparison();
        }
    }

    private void refreshFragments(
            ForecastFragment forecastFragment,
            HourlyFragment hourlyFragment,
            ComparisonFragment comparisonFragment) {

        // An added fragment has progress switched off, is marked as loading in the background,
        // starts its load, and then has progress switched on. A fragment that is not added only
        // has both flags cleared, and no load is started for it.
        if (forecastFragment != null) {
            if (forecastFragment.isAdded()) {
                forecastFragment.setShowingProgress(false);
                forecastFragment.setInBackground(true);
                forecastFragment.loadWeather();
                forecastFragment.setShowingProgress(true);
            } else {
                forecastFragment.setInBackground(false);
                forecastFragment.setShowingProgress(false);
            }
        }

        if (hourlyFragment != null) {
            if (hourlyFragment.isAdded()) {
                hourlyFragment.setShowingProgress(false);
                hourlyFragment.setInBackground(true);
                hourlyFragment.loadHourlyData();
                hourlyFragment.setShowingProgress(true);
            } else {
                hourlyFragment.setInBackground(false);
                hourlyFragment.setShowingProgress(false);
            }
        }

        if (comparisonFragment != null) {
            comparisonFragment.refreshComparison();
        }
    }

    /**
     * Reorders the providers so that the key matching "Climendo" in any case comes first, then the
     * other providers sorted by key, then those marked "nodata" sorted by key. Example: Gamma,
     * climendo, Alpha (nodata) and Beta come out as climendo, Beta, Gamma, Alpha. A null forecast
     * value counts as having data. The reordered map is then shown in the comparison view.
     */
    public void showForecast(ForecastData.Data data, String cityName) {

        // Gson's LinkedTreeMap iterates in insertion order, so the order of the putAll calls below
        // is the order the providers keep.
        Map climendo = new LinkedTreeMap();
        Map sorted = new LinkedTreeMap();
        Map noData = new LinkedTreeMap();

        for (Map.Entry entry: data.getProviders().entrySet()) {

            if (((String) entry.getKey()).equalsIgnoreCase("Climendo")) {
                climendo.put(entry.getKey(), entry.getValue());
                continue;
            }

            Forecast f = (Forecast) entry.getValue();
            if (f != null
                    && f.getNoData() != null
                    && f.getNoData().equalsIgnoreCase("nodata")) {

                noData.put(entry.getKey(), entry.getValue());
            } else {
                sorted.put(entry.getKey(), entry.getValue());
            }
        }

        // The TreeMap copies sort keys by String natural order, which is case-sensitive: "Zeta"
        // comes before "alpha".
        sorted = new TreeMap(sorted);
        noData = new TreeMap(noData);

        climendo.putAll(sorted);
        climendo.putAll(noData);

        data.setProviders(climendo);

        // After onSaveInstanceState the providers are still reordered in data, but no comparison
        // view is shown.
        if (allowCommit) {
            commitComparisonFragment(data, cityName);
        } else {
            Timber.w("not allowed to commit!!!");
        }
    }

    /**
     * Reuses an existing comparison fragment through updateData and otherwise creates one.
     * Whatever fragment occupies the container slides out toward the start edge over 200 ms, and
     * the comparison fragment slides in from the end edge after an 80 ms delay. Because the
     * replace is put on the back stack, back and reselect can pop it to restore the previous
     * fragment.
     */
    private void commitComparisonFragment(ForecastData.Data data, String cityName) {

        Fragment comparisonFragment = getSupportFragmentManager().findFragmentByTag(ComparisonFragment.getKeyPrefix());
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        Slide slideLeft = new Slide();
        slideLeft.setSlideEdge(Gravity.START);
        slideLeft.setDuration(200);


        // Looking up by container id finds whichever fragment is showing now, not only the
        // forecast fragment.
        Fragment mainViewFragment = getSupportFragmentManager().findFragmentById(R.id.content);

        if (mainViewFragment != null) {
            mainViewFragment.setExitTransition(slideLeft);
        }

        if (comparisonFragment == null) {
            comparisonFragment = ComparisonFragment.newInstance(data, cityName);
        } else {
            ((ComparisonFragment) comparisonFragment).updateData(data, cityName);
        }

        Slide slideRight = new Slide();
        slideRight.setSlideEdge(Gravity.END);
        slideRight.setDuration(200);
        slideRight.setStartDelay(80);

        comparisonFragment.setEnterTransition(slideRight);

        transaction.replace(R.id.content, comparisonFragment, ComparisonFragment.getKeyPrefix());
        // The unnamed entry is what popBackStack in onBackPressed and onTabReselected removes.
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        Timber.i("onSaveInstanceState");
        // Cleared before super saves state, so fragment commits from here on are skipped or use
        // the state-loss variants.
        allowCommit = false;
        outState.putInt(TAB_POSITION_KEY, tabLayout.getSelectedTabPosition());
        super.onSaveInstanceState(outState);
    }

    @Override protected void onResumeFragments() {
        Timber.i("onResumeFragments");
        // Set before super so that fragments resuming inside onResumeFragments may already commit.
        allowCommit = true;
        super.onResumeFragments();
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            // getInt returns 0 when the key is missing, which selects the main tab. select()
            // reaches onTabSelected because the listener is already attached. A tab that is
            // already selected is left alone, since selecting it again would reach
            // onTabReselected, which pops the comparison view.
            int tabPosition = savedInstanceState.getInt(TAB_POSITION_KEY);
            TabLayout.Tab tab = tabLayout.getTabAt(tabPosition);

            if (tab != null && !tab.isSelected()) {
                tab.select();
            }
        }
    }

    /**
     * Throws every time it is called. The View parameter gives it the signature that a layout
     * click handler needs.
     */
    public void forceCrash(View view) {
        throw new RuntimeException("This is a crash");
    }

    /**
     * It detaches the old tab's fragment, then attaches
     * the new tab's fragment or adds it on first use. Each fragment is created once and found by
     * tag afterwards, so its state survives tab switches.
     */
    @Override public void onTabSelected(TabLayout.Tab tab) {

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // Depends on onTabUnselected having stored the old tab first: TabLayout reports the
        // unselected tab before the selected one. Detach and attach share one transaction, so the
        // switch happens in a single step.
        detachTabFragment(lastUnselectedTab, transaction);

        switch (tab.getPosition()) {
            case 0:
                String forecastFragmentTag = ForecastFragment.getLogTag();
                Fragment forecastFragment = fragmentManager.findFragmentByTag(forecastFragmentTag);

                // A main-tab fragment missing here, for example because it was never added, is
                // created again with the stored location.
                if (forecastFragment == null) {
                    transaction.add(R.id.content, ForecastFragment.newInstance(location), forecastFragmentTag);
                } else {
                    Fragment comparisonFragment = fragmentManager
                            .findFragmentByTag(ComparisonFragment.getKeyPrefix());

                    // Returning to the main tab reattaches whichever fragment detachTabFragment
                    // took away. If the comparison view was showing, it comes back; otherwise the
                    // forecast does. The 10 ms fade stands in for the slide animations.
                    if (comparisonFragment != null && comparisonFragment.isDetached()) {
                        ((ComparisonFragment) comparisonFragment).endTransition();
                        comparisonFragment.setEnterTransition(new Fade().setDuration(10));
                        transaction.attach(comparisonFragment);
                    } else {
                        forecastFragment.setExitTransition(new Fade().setDuration(10));
                        transaction.attach(forecastFragment);
                    }
                }
                break;
            case 1:
                String hourlyFragmentTag = HourlyFragment.getLogTag();
                Fragment hourlyFragment = fragmentManager.findFragmentByTag(hourlyFragmentTag);

                if (hourlyFragment == null) {
                    transaction.add(R.id.content, HourlyFragment.newInstance("Hourly View"), hourlyFragmentTag);
                } else {
                    transaction.attach(hourlyFragment);
                }
                break;
            case 2:
                String statisticsFragmentTag = StatisticsTabsFragment.getFragmentTag();
                Fragment statisticsFragment = fragmentManager.findFragmentByTag(statisticsFragmentTag);

                if (statisticsFragment == null) {
                    transaction.add(R.id.content, StatisticsTabsFragment.newInstance(), statisticsFragmentTag);
                } else {
                    transaction.attach(statisticsFragment);
                }
                break;
            case 3:
                String advertisementFragmentTag = AdSpaceFragment.getKeyPrefix();
                Fragment advertisementFragment = fragmentManager.findFragmentByTag(advertisementFragmentTag);

                if (advertisementFragment == null) {
                    transaction.add(R.id.content, AdSpaceFragment.newInstance(), advertisementFragmentTag);
                } else {
                    transaction.attach(advertisementFragment);
                }
                break;
            default:
                break;
        }

        // While state is saved, the state-loss variant lets the tab switch go through instead of
        // throwing.
        if (allowCommit) {
            transaction.commitNow();
        } else {
            transaction.commitNowAllowingStateLoss();
        }
    }

    @Override public void onTabUnselected(TabLayout.Tab tab) {
        // Read by the next onTabSelected to know which tab's fragment to detach.
        lastUnselectedTab = tab.getPosition();
    }

    @Override public void onTabReselected(TabLayout.Tab tab) {
        try {
            // Reselecting the main tab pops the comparison view, but only when the back stack has
            // an entry and commits are allowed. Any exception is logged and swallowed, so a tap
            // never crashes the activity.
            if (tab.getPosition() == 0) {
                int backStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();

                if (backStackEntryCount > 0) {
                    if (allowCommit) {
                        Fragment fragment = getSupportFragmentManager().findFragmentByTag(ComparisonFragment.getKeyPrefix());


                        if (fragment != null) {
                            Slide slideRight = new Slide();
                            slideRight.setSlideEdge(Gravity.END);
                            slideRight.setDuration(200);
                            // A fragment's return transition falls back to its enter transition,
                            // so the popped comparison view slides out toward the end edge.
                            fragment.setEnterTransition(slideRight);
                        }

                        getSupportFragmentManager().popBackStack();
                    }
                }
            }

        } catch (Exception e) {
            Timber.e(e, e.getMessage());
        }
    }

    @Override public void onBackPressed() {
        // On the main tab with a stacked comparison view, back pops it, or does nothing while
        // commits are blocked. Every other case finishes the activity instead of calling super.
        if (tabLayout != null && tabLayout.getSelectedTabPosition() == 0) {
            int count = getSupportFragmentManager().getBackStackEntryCount();
            if (count > 0) {
                if (allowCommit) {

                    Fragment fragment = getSupportFragmentManager().findFragmentByTag(ComparisonFragment.getKeyPrefix());

                    if (fragment != null) {
                        Slide slideRight = new Slide();
                        slideRight.setSlideEdge(Gravity.END);
                        slideRight.setDuration(200);
                        fragment.setEnterTransition(slideRight);
                    }

                    getSupportFragmentManager().popBackStack();
                }
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * Adds a detach of the given tab's fragment to the caller's transaction and skips fragments
     * that do not exist. On the main tab, an added comparison fragment is detached after
     * beginTransition, and otherwise the forecast fragment is detached with a 10 ms fade.
     */
    private void detachTabFragment(int tabPosition, FragmentTransaction transaction) {
        FragmentManager fragmentManager = getSupportFragmentManager();

        switch (tabPosition) {
            case 0: // Main View
                Fragment forecastFragment = fragmentManager.findFragmentByTag(ForecastFragment.getLogTag());
                if (forecastFragment != null) {
                    Fragment comparisonFragment = fragmentManager.findFragmentByTag(ComparisonFragment.getKeyPrefix());
                    if (comparisonFragment != null && comparisonFragment.isAdded()) {
                        ((ComparisonFragment) comparisonFragment).beginTransition();
                        transaction.detach(comparisonFragment);
                    } else {
                        forecastFragment.setExitTransition(new Fade().setDuration(10));
                        transaction.detach(forecastFragment);
                    }
                }
                break;

            case 1: // Hourly View
                Fragment hourlyFragment = fragmentManager.findFragmentByTag(HourlyFragment.getLogTag());
                if (hourlyFragment != null) {
                    transaction.detach(hourlyFragment);
                }
                break;

            case 2: // Statistics View
                Fragment statisticsFragment = fragmentManager.findFragmentByTag(StatisticsTabsFragment.getFragmentTag());
                if (statisticsFragment != null) {
                    transaction.detach(statisticsFragment);
                }
                break;

            case 3: // Free Ad Space
                Fragment advertisementFragment = fragmentManager.findFragmentByTag(AdSpaceFragment.getKeyPrefix());
                if (advertisementFragment != null) {
                    transaction.detach(advertisementFragment);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Maps each matching local broadcast to its boolean extra, false when the extra is absent.
     * onStart subscribes to the result.
     */
    private Observable<Boolean> localBroadcasts() {
        return RxBroadcast.fromLocalBroadcast(this, new IntentFilter(ACTION_REMOVE_ADS))
                .map(new Function<Intent, Boolean>() {
                    @Override public Boolean apply(Intent intent) throws Exception {
                        return intent.getBooleanExtra(EXTRA_DATA_KEY, false);
                    }
                });
    }
}
