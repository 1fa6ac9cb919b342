/*
 * Tests the city search screen and how a chosen city is saved. Every test starts with a TestApi
 * whose search answer holds two Swedish cities built by city(). typeInSearch enters text and waits
 * for found cities, and rowText reads one view of a laid-out row. The tests cover the empty field
 * (hint, my-location row, recent cities), typing, choosing a city and its effect on MainActivity,
 * the two-step close button, search debouncing on a TestScheduler, and the ids that WeatherViews
 * stores for a city. tearDown resets RxJavaPlugins because the debounce test swaps the computation
 * scheduler.
 */
package se.jalrerex.climendo;

import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import io.reactivex.subjects.PublishSubject;

import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import se.jalrerex.climendo.controller.SearchActivity;
import se.jalrerex.climendo.dao.FavouriteEntity;
import se.jalrerex.climendo.dao.RecentEntity;
import se.jalrerex.climendo.helper.PreferenceStore;
import se.jalrerex.climendo.helper.WeatherRepository;
import se.jalrerex.climendo.helper.WeatherViews;
import se.jalrerex.climendo.model.CityDetail;
import se.jalrerex.climendo.service.CitySearchService;
import se.jalrerex.climendo_basic.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CitySearchTest {

    private TestApi api;
    /**
     * JUnit builds a new instance for each test, so these fields are created again every time.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final WeatherRepository repo = new WeatherRepository(app);

    @Before
    public void setUp() throws Exception {
        api = new TestApi();
        // Goteborg's url ends in "-2711537" while its id is 711537; the tests expect the saved id
        // 2711537, taken from the url.
        api.bodies.put("/api/v5/search/", TestApi.envelope(Arrays.asList(
                city("/sweden/goteborg-2711537", 711537, "Goteborg", "Vastra Gotaland"),
                city("/sweden/gavle-2712414", 712414, "Gavle", ""))));
    }

    @After
    public void tearDown() throws Exception {
        // Undoes the TestScheduler handler set in the debounce test; if it stayed, the timed Rx
        // steps of later tests would wait on a clock that nothing advances.
        RxJavaPlugins.reset();
        api.shutdown();
    }

    /**
     * Values are pasted into the JSON as they are, so they must be plain text without quotes or
     * backslashes.
     */
    static String city(String url, int id, String name, String region) {
        return "{\"obj_type\":\"city\",\"country\":\"Sweden\",\"url\":\"" + url + "\",\"region\":\"" + region
                + "\",\"id\":" + id + ",\"name\":\"" + name + "\",\"ccode\":\"SE\"}";
    }

    static SearchActivity typeInSearch(SearchActivity search, String text) throws Exception {
        ((EditText) search.findViewById(R.id.search_text)).setText(text);
        RecyclerView list = search.findViewById(R.id.search_suggestions);
        // Suggestions, unlike recent cities, show their region line.
        TestApi.waitFor(() -> list.getChildCount() > 1
                && list.getChildAt(1).findViewById(R.id.city_region).getVisibility() == View.VISIBLE);
        return search;
    }

    static TextView rowText(SearchActivity search, int position, int id) {
        // findViewByPosition gives null for a row that is not laid out, so only ask for positions
        // on screen.
        RecyclerView list = search.findViewById(R.id.search_suggestions);
        return list.getLayoutManager().findViewByPosition(position).findViewById(id);
    }

    @Test
    public void typingListsFoundCitiesAndEmptyFieldShowsHintMyLocationAndRecentCities() throws Exception {
        // Eleven recent cities, saved in order 1 to 11, so City 11 is the newest.
        for (int i = 1; i <= 11; i++) {
            RecentEntity recent = new RecentEntity();
            recent.setCityId(i);
            recent.setForecastCityId(i);
            recent.setName("City " + i);
            recent.setUpdatedAt(new Date());
            repo.save(recent);
        }
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        RecyclerView list = search.findViewById(R.id.search_suggestions);
        // More than two children means the my-location row and at least two recent cities are laid
        // out.
        TestApi.waitFor(() -> list.getChildCount() > 2);
        assertEquals(View.VISIBLE, search.findViewById(R.id.search_hint).getVisibility());
        assertEquals(View.VISIBLE, list.getLayoutManager().findViewByPosition(0)
                .findViewById(R.id.search_my_location).getVisibility());
        // Row 0 is the my-location row and rows 1 and 2 are City 11 and City 10, newest first, so
        // a count of 11 leaves room for ten recent cities.
        assertEquals(11, list.getAdapter().getItemCount());
        assertEquals("City 11", rowText(search, 1, R.id.city_name).getText().toString());
        assertEquals("City 10", rowText(search, 2, R.id.city_name).getText().toString());

        typeInSearch(search, "Go");
        assertEquals(View.GONE, search.findViewById(R.id.search_hint).getVisibility());
        assertEquals("Goteborg", rowText(search, 1, R.id.city_name).getText().toString());
        // The region line is "region, country"; Gavle's region is empty, so its line is just
        // "Sweden".
        assertEquals("Vastra Gotaland, Sweden", rowText(search, 1, R.id.city_region).getText().toString());
        assertEquals("Sweden", rowText(search, 2, R.id.city_region).getText().toString());
        // The typed term goes into the request as the q parameter.
        assertTrue(api.requests.stream().anyMatch(r -> r.getPath().startsWith("/api/v5/search/?q=Go")));
    }

    @Test
    public void choosingCityMakesItCurrentAndRecentAndMainScreenShowsItsForecast() throws Exception {
        TestApi.saveCurrentCity(app, 2673730, "Stockholm");
        api.bodies.put("/api/v5/forecasts/", TestApi.forecasts(new LocalDate().plusDays(1), 2));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView title = main.findViewById(R.id.toolbar_title);
        TestApi.waitFor(() -> "Stockholm".equals(title.getText().toString()));

        title.performClick();
        // The title tap starts the search screen for a result; the recorded intent builds
        // SearchActivity, so both sides share the request.
        ShadowActivity.IntentForResult forResult = shadowOf(main).getNextStartedActivityForResult();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, forResult.intent).setup().get();
        typeInSearch(search, "Go").findViewById(R.id.search_suggestions);
        ((View) rowText(search, 1, R.id.city_name).getParent()).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        assertTrue(search.isFinishing());
        // The saved id is the url's 2711537, not the search result's 711537.
        assertEquals(2711537, repo.getCurrent().getCityId());
        assertEquals("Goteborg", repo.queryRecent(false, se.jalrerex.climendo.dao.RecentDao.Properties.Id).get(0).getName());
        // Choosing a city by hand turns the GPS requirement off.
        assertFalse(new PreferenceStore(app).isGpsRequired());
        // The result is handed to MainActivity here, with the result code the search screen set.
        shadowOf(main).receiveResult(forResult.intent, shadowOf(search).getResultCode(), null);
        // MainActivity must both show Goteborg and request its forecast with location=2711537.
        TestApi.waitFor(() -> "Goteborg".equals(title.getText().toString()) && api.requests.stream()
                .anyMatch(r -> r.getPath().contains("location=2711537")));
    }

    @Test
    public void closeButtonClearsTextThenClosesScreen() throws Exception {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        EditText field = search.findViewById(R.id.search_text);
        field.setText("Go");
        // The first tap only clears the text; the screen stays open.
        search.findViewById(R.id.search_close_button).performClick();
        assertEquals("", field.getText().toString());
        assertFalse(search.isFinishing());

        Thread.sleep(1100); // taps within a second of the last are dropped
        search.findViewById(R.id.search_close_button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(search.isFinishing());
    }

    @Test
    public void searchSendsOnlyTermsOfTwoCharactersAfter250msPause() throws Exception {
        TestScheduler clock = new TestScheduler();
        // Every computation-scheduler task now runs on this clock, so time moves only through
        // advanceTimeBy.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        PublishSubject<String> typed = PublishSubject.create();
        // Subscribed without handlers; the test counts the requests the service sends.
        new CitySearchService().searchCities(typed).subscribe();
        TestApi.waitFor(typed::hasObservers);

        // Trace: "G" waits 300 ms yet sends nothing, being one letter; "Ga" is replaced after 200
        // ms, below the 250 ms pause; "Gav" is sent once 249 + 1 ms pass.
        typed.onNext("G");
        clock.advanceTimeBy(300, TimeUnit.MILLISECONDS);
        typed.onNext("Ga");
        clock.advanceTimeBy(200, TimeUnit.MILLISECONDS);
        typed.onNext("Gav");
        clock.advanceTimeBy(249, TimeUnit.MILLISECONDS);
        assertEquals(0, api.requests.size());
        clock.advanceTimeBy(1, TimeUnit.MILLISECONDS);
        assertEquals(1, api.requests.size());
        assertEquals("/api/v5/search/?q=Gav", api.requests.get(0).getPath());
    }

    @Test
    public void savedCityTakesItsIdFromUrlSuffixElseKnownIdsElseStockholmStoredCityKeepsIds() {
        Gson gson = new Gson();
        // Cases: an id in the url suffix (2711537); a url without one (2673730, Stockholm); ids 42
        // and 43 (42); 0 and 43 (43); 0 and 0 (2673730).
        CityDetail[] cities = {
                gson.fromJson(city("/sweden/goteborg-2711537", 711537, "A", ""), CityDetail.class),
                gson.fromJson(city("/sweden/goteborg", 711537, "B", ""), CityDetail.class),
                new CityDetail(42, 43, "C", null, "Sweden", "SE"),
                new CityDetail(0, 43, "D", null, "Sweden", "SE"),
                new CityDetail(0, 0, "E", null, "Sweden", "SE")};
        int[] expected = {2711537, 2673730, 42, 43, 2673730};
        for (int i = 0; i < cities.length; i++) {
            WeatherViews.saveCity(cities[i], repo);
            assertEquals(expected[i], repo.getCurrent().getCityId());
            // The forecast city id is stored unchanged in every case.
            assertEquals(cities[i].getForecastCityId(), (int) repo.getCurrent().getForecastCityId());
            // Each save also makes the city the first entry of this recent-city query.
            assertEquals(expected[i], repo.queryRecent(false, se.jalrerex.climendo.dao.RecentDao.Properties.Id)
                    .get(0).getCityId());
        }
        // A stored (favourite) city keeps its own ids.
        FavouriteEntity stored = new FavouriteEntity();
        stored.setCityId(5);
        stored.setForecastCityId(6);
        stored.setName("F");
        stored.setUpdatedAt(new Date());
        repo.save(stored);
        // A stored city keeps its ids 5 and 6 instead of having them derived again.
        WeatherViews.saveStoredCity(stored, repo);
        assertEquals(5, repo.getCurrent().getCityId());
        assertEquals(6, (int) repo.getCurrent().getForecastCityId());
    }
}
