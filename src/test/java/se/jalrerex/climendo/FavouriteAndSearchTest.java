/*
 * Tests the toolbar of MainActivity on the forecast tab. The star action adds the current city to
 * favourites and removes it again. Search, opened from the title or from the search action, must
 * on its result reload the forecast for the new city and set the star from that city's favourite
 * state; the hourly tab, opened again, loads the new city. The search screen is not run: search()
 * writes the chosen city to storage itself and hands the result to MainActivity.
 */
package se.jalrerex.climendo;

import android.app.Application;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import se.jalrerex.climendo.controller.SearchActivity;
import se.jalrerex.climendo.helper.WeatherRepository;
import se.jalrerex.climendo_basic.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.jalrerex.climendo.ForecastTabTest.text;

@RunWith(RobolectricTestRunner.class)
public class FavouriteAndSearchTest {

    private TestApi api;
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        api = new TestApi();
        TestApi.saveCurrentCity(app, 2673730, "Stockholm");
        api.bodies.put("/api/v5/forecasts/", TestApi.forecasts(new LocalDate().plusDays(1), 2));
        main = ForecastTabTest.startMain(app, 12).get();
    }

    @After
    public void tearDown() throws Exception {
        api.shutdown();
    }

    private MenuItem star() {
        // Looked up again on each call, as the checks follow the menu across reloads.
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_add_to_favourite);
    }

    @Test
    public void starAddsAndRemovesTheCurrentCity() throws Exception {
        WeatherRepository repository = new WeatherRepository(app);
        assertFalse(star().isChecked());
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // performIdentifierAction runs the item as a tap would.
        toolbar.getMenu().performIdentifierAction(R.id.action_add_to_favourite, 0);
        assertTrue(star().isChecked());
        // isFavourite answers for the current city.
        assertTrue(repository.isFavourite());
        assertEquals("Stockholm", repository.queryFavourites(true).get(0).getName());
        toolbar.getMenu().performIdentifierAction(R.id.action_add_to_favourite, 0);
        assertFalse(star().isChecked());
        assertFalse(repository.isFavourite());
    }

    /** Opens the search screen, which answers with the result code after choosing the city. */
    private void search(Runnable open, int resultCode, int cityId, String name, boolean favourite) throws Exception {
        open.run();
        // Both ways of opening search start it with request code 1001.
        ShadowActivity.IntentForResult search = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SearchActivity.class.getName(), search.intent.getComponent().getClassName());
        assertEquals(1001, search.requestCode);
        // Stands for the search screen's choice: the city is saved as current and, for a
        // favourite, also stored with saveCurrent.
        TestApi.saveCurrentCity(app, cityId, name);
        if (favourite) {
            new WeatherRepository(app).saveCurrent();
        }
        shadowOf(main).receiveResult(search.intent, resultCode, new Intent());
        // Waits for the forecast request with the new location and for the star to match the
        // favourite state.
        TestApi.waitFor(() -> api.requests.stream().anyMatch(r -> r.getPath().contains("location=" + cityId))
                && star().isChecked() == favourite);
        assertEquals(name, text(main.findViewById(R.id.toolbar), R.id.toolbar_title));
    }

    /** Opens the hourly tab, waits for its request for the city and goes back to the forecast tab. */
    private void visitHourlyTab(int cityId) throws Exception {
        TabLayout tabs = main.findViewById(R.id.footer_tab);
        // Tab 1 is the hourly tab; the wait looks for its request with the given location.
        tabs.getTabAt(1).select();
        TestApi.waitFor(() -> api.requests.stream().anyMatch(r -> r.getPath().startsWith("/api/v5/hourly_forecasts/")
                && r.getPath().contains("location=" + cityId)));
        tabs.getTabAt(0).select();
        // Switching tabs replaces the content, so this waits until the forecast list is back.
        TestApi.waitFor(() -> main.findViewById(R.id.period_forecast) != null);
    }

    @Test
    public void searchResultReloadsForecastForTheNewCity() throws Exception {
        visitHourlyTab(2673730);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // Göteborg comes back as a favourite with code 1002, so the star must end up checked.
        search(() -> toolbar.findViewById(R.id.toolbar_title).performClick(), 1002, 2711537, "Göteborg", true);
        // The hourly tab, reset, loads the new city when opened again.
        visitHourlyTab(2711537);
        // The toolbar is looked up again after the tab visits instead of reusing the earlier
        // reference.
        Toolbar reattachedToolbar = main.findViewById(R.id.toolbar);
        // Malmö, not a favourite, comes back with code 1003 through the search action, so the star
        // must end up unchecked.
        search(() -> reattachedToolbar.getMenu().performIdentifierAction(R.id.action_search, 0), 1003, 2692969, "Malmö", false);
    }
}
