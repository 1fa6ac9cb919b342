/*
 * Drives the menu screen opened from the main screen: the places list of favourites, the content
 * rows and the units row. setUp fixes the four unit preferences, saves a current city and serves
 * forecasts so the main screen can load. Each test starts the main screen, opens the menu with
 * TestApi.openMenu and passes the menu's result back with returnResult to see the main screen
 * react. Row positions depend on the places: with none, the places header and empty message take
 * rows 0 and 1 and the menu header is row 2; each place beyond the first pushes the menu rows one
 * further. The package-visible helpers row, openRow and menuAction scroll to, click and start what
 * the rows request.
 */
package se.jalrerex.climendo;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.jalrerex.climendo.adapter.MenuAdapter;
import se.jalrerex.climendo.controller.MenuActivity;
import se.jalrerex.climendo.controller.MenuContentViewActivity;
import se.jalrerex.climendo.dao.FavouriteEntity;
import se.jalrerex.climendo.helper.PreferenceStore;
import se.jalrerex.climendo.helper.WeatherRepository;
import se.jalrerex.climendo.helper.WeatherViews;
import se.jalrerex.climendo_basic.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The menu screen opened from the main screen's menu button: places, content rows, units. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreenTest {

    private TestApi api;
    private Application app;

    @Before
    public void setUp() throws Exception {
        api = new TestApi();
        app = RuntimeEnvironment.getApplication();
        // These unit codes give the starting labels C°, m/s, mm and 12h that the units tests
        // assert.
        PreferenceStore units = new PreferenceStore(app);
        units.setTemperatureUnit(1);
        units.setWindSpeedUnit(5);
        units.setPrecipitationUnit(9);
        units.setTimeFormat(3);
        TestApi.saveCurrentCity(app, 2673730, "Stockholm");
        // Three days of forecasts from tomorrow, so the main screen's period list has rows to
        // check.
        api.bodies.put("/api/v5/forecasts/", TestApi.forecasts(new LocalDate().plusDays(1), 3));
    }

    @After
    public void tearDown() throws Exception {
        api.shutdown();
    }

    @Test
    public void placesListFavouritesAndPickingOrRemovingOneUpdatesTheMainScreen() throws Exception {
        // Saved in this order because the menu lists the newest first, putting Gothenburg at row 1
        // and Stockholm at row 2.
        favourite(2673730, "Stockholm");
        favourite(2711537, "Gothenburg");
        MainActivity main = TestApi.startMain();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The current city is a favourite, so the toolbar's favourite item starts checked.
        assertTrue(toolbar.getMenu().findItem(R.id.action_add_to_favourite).isChecked());

        // Newest first: Gothenburg, then Stockholm, whose remove toggle deletes it.
        MenuActivity menu = TestApi.openMenu(main);
        RecyclerView places = menu.findViewById(R.id.menu_main_rv);
        assertEquals("Gothenburg", placeName(places, 1));
        // Row 2 is Stockholm, the current city, so removing it must uncheck the toolbar item once
        // the menu returns.
        View remove = places.findViewHolderForLayoutPosition(2).itemView.findViewById(R.id.toggle_favourite);
        remove.performClick();
        remove.performClick(); // again before the next layout: the row is gone already
        menuAction(menu, R.id.menu_close);
        TestApi.returnResult(main, menu);
        assertFalse(toolbar.getMenu().findItem(R.id.action_add_to_favourite).isChecked());
        // Only Gothenburg is left among the favourites.
        assertEquals(1, new WeatherRepository(app).queryFavourites(true).size());

        menu = TestApi.openMenu(main);
        places = menu.findViewById(R.id.menu_main_rv);
        // Picking a place finishes the menu; after the result is returned, the main screen loads
        // that place.
        places.findViewHolderForLayoutPosition(1).itemView.performClick();
        assertTrue(menu.isFinishing());
        // Cleared so the wait below sees only requests made after the pick.
        api.requests.clear();
        TestApi.returnResult(main, menu);
        TestApi.waitLong(() -> api.requests.stream().anyMatch(r -> r.getPath().contains("location=2711537")));
        TextView title = main.findViewById(R.id.toolbar_title);
        assertEquals("Gothenburg", title.getText().toString());
        assertTrue(toolbar.getMenu().findItem(R.id.action_add_to_favourite).isChecked());
    }

    @Test
    public void menuRowsOpenTheirScreensAndBackLeavesWithTheAnimation() throws Exception {
        MenuActivity menu = TestApi.openMenu(TestApi.startMain());
        // No favourites: header and empty message, then the menu header at 2.
        assertEquals(app.getString(R.string.your_places_empty), placeName(menu.findViewById(R.id.menu_main_rv), 1));

        // Row 3 is the providers screen; each of its nine buttons must start an ACTION_VIEW intent
        // for an http address.
        MenuContentViewActivity providers = openRow(menu, 3);
        int[] buttons = {R.id.button_accuweather, R.id.button_wunderground, R.id.button_noaa, R.id.button_met_office,
                R.id.button_foreca, R.id.button_dark_sky, R.id.button_smhi, R.id.button_yr, R.id.button_wwo};
        java.util.Set<String> sites = new java.util.HashSet<>();
        for (int button : buttons) {
            providers.findViewById(button).performClick();
            Intent site = shadowOf(providers).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, site.getAction());
            assertTrue(site.getDataString().startsWith("http"));
            sites.add(site.getDataString());
        }
        // Nine distinct addresses show that no two buttons open the same link.
        assertEquals(9, sites.size());
        menuAction(providers, R.id.menu_back);
        assertLeftWithAnimation(providers);

        // Each entry holds a row position, a title string and a content string; the page is shown
        // in a fragment tagged "f".
        int[][] pages = {{4, R.string.title_about, R.string.content_about},
                {6, R.string.heartbeat_headline, R.string.heartbeat_bodytext},
                {7, R.string.green_forecast_headline, R.string.green_forecast_bodytext}};
        for (int[] page : pages) {
            MenuContentViewActivity screen = openRow(menu, page[0]);
            View text = screen.getSupportFragmentManager().findFragmentByTag("f").getView();
            assertEquals(app.getString(page[1]), ((TextView) text.findViewById(R.id.title)).getText().toString());
            assertEquals(app.getString(page[2]), ((TextView) text.findViewById(R.id.content)).getText().toString());
            screen.onBackPressed();
            assertLeftWithAnimation(screen);
        }

        // The feedback row starts a chooser that wraps a mailto intent to the feedback address.
        row(menu, 5).performClick();
        Intent chooser = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:" + app.getString(R.string.feedback_email), mail.getDataString());

        // Friendly: the API's page, or the bundled blank page when the API fails.
        assertEquals("file:///android_asset/www/blank/friendly.html", friendlyPage(menu));
        // An address on the same test server, returned by the friendly endpoint in
        // data.friendly_url, which the WebView must then load.
        String page = api.server.url("/friendly-page").toString();
        api.bodies.put("/api/v5/friendly/", TestApi.envelope(java.util.Collections.singletonList(
                "{\"data\":{\"friendly_url\":\"" + page + "\"}}")));
        assertEquals(page, friendlyPage(menu));
    }

    @Test
    public void unitsRowCyclesEachUnitAndTheMainScreenRedrawsInTheNewUnits() throws Exception {
        MainActivity main = TestApi.startMain();
        RecyclerView periods = main.findViewById(R.id.period_forecast);
        // The first period shows 0°C in the starting units; after the changes it must read 32°F.
        assertEquals("0°C", label(periods.getChildAt(0), R.id.temperature_label));
        MenuActivity menu = TestApi.openMenu(main);
        View units = row(menu, 10);
        int[] controls = {R.id.temperature, R.id.speed, R.id.precipitation, R.id.time};
        // Each control is clicked once and the row is fetched again, so every label is read from
        // the row as laid out after the change.
        String[] before = {"C°", "m/s", "mm", "12h"};
        String[] after = {"F°", "Km/h", "inch", "24h"};
        for (int i = 0; i < controls.length; i++) {
            assertEquals(before[i], label(units, controls[i]));
            units.findViewById(controls[i]).performClick();
            units = row(menu, 10);
            assertEquals(after[i], label(units, controls[i]));
        }
        menuAction(menu, R.id.menu_close);
        TestApi.returnResult(main, menu);
        TestApi.waitLong(() -> label(periods.getChildAt(0), R.id.temperature_label).equals("32°F"));
        View first = periods.getChildAt(0);
        // Precipitation and wind are redrawn in inches and km/h as well.
        assertEquals("0.02 in", label(first, R.id.forecast));
        assertEquals("14.4 kmh", label(first, R.id.wind));
    }

    @Test
    public void unitCyclesWrapAroundAndAnUnknownWindUnitRestartsAtMetresPerSecond() throws Exception {
        PreferenceStore store = new PreferenceStore(app);
        // Starting from wind code 0, the test name treats it as unknown; the first click must
        // still give m/s.
        store.setWindSpeedUnit(0);
        store.setTimeFormat(4);
        MenuActivity menu = TestApi.openMenu(TestApi.startMain());
        // Each entry is the control id as text, then the label expected after each click in turn;
        // wind runs m/s, Km/h, mph, knots and back to m/s.
        String[][] cycles = {{"" + R.id.speed, "m/s", "Km/h", "mph", "knots", "m/s"},
                {"" + R.id.temperature, "F°", "C°"}, {"" + R.id.precipitation, "inch", "mm"}, {"" + R.id.time, "12h", "24h"}};
        for (String[] cycle : cycles) {
            int control = Integer.parseInt(cycle[0]);
            for (int i = 1; i < cycle.length; i++) {
                row(menu, 10).findViewById(control).performClick();
                assertEquals(cycle[i], label(row(menu, 10), control));
            }
        }
        // After wrapping, the stored wind unit is 5 again, the code setUp wrote for m/s.
        assertEquals(5, (int) store.getWindSpeedUnit());
        // The menu's result carries intent_update_unit set to true.
        assertTrue(shadowOf(menu).getResultIntent().getBooleanExtra("intent_update_unit", false));
    }

    @Test
    public void menuRowsShiftWithThePlacesAndTheSponsorRowTakesItsPayloads() throws Exception {
        favourite(1, "A");
        favourite(2, "B");
        MenuActivity menu = TestApi.openMenu(TestApi.startMain());
        RecyclerView list = menu.findViewById(R.id.menu_main_rv);
        MenuAdapter adapter = (MenuAdapter) list.getAdapter();
        // Header plus two places, then nine menu rows.
        assertEquals(3 + 9, adapter.getItemCount());
        // Header id 1 covers the places rows and 2 the menu rows, which now begin at row 3.
        assertEquals(1, adapter.getHeaderId(2));
        assertEquals(2, adapter.getHeaderId(3));
        // Two places push About to row 5; it still opens the About page.
        MenuContentViewActivity about = openRow(menu, 5);
        View page = about.getSupportFragmentManager().findFragmentByTag("f").getView();
        assertEquals(app.getString(R.string.title_about), label(page, R.id.title));

        // Removing both places leaves the empty message, which can be neither removed nor picked.
        row(menu, 1).findViewById(R.id.toggle_favourite).performClick();
        TestApi.waitLong(() -> placeName(list, 1).equals("A"));
        row(menu, 1).findViewById(R.id.toggle_favourite).performClick();
        TestApi.waitLong(() -> placeName(list, 1).equals(app.getString(R.string.your_places_empty)));
        // The empty message takes the place of the places, so the count is back to 2 + 9.
        assertEquals(2 + 9, adapter.getItemCount());
        assertEquals(View.GONE, row(menu, 1).findViewById(R.id.toggle_favourite).getVisibility());
        assertFalse(row(menu, 1).isClickable());

        // Sponsor row (menu offset 7): a billing error's message hides the buy button; states 2 and 1
        // show and hide it again. Payloads reach the row only while it is on screen.
        row(menu, 9);
        // The description of billing state 2 is expected to replace the price text and hide the
        // buy button.
        String error = WeatherViews.billingDescription(2);
        adapter.updateIapMessage(error);
        TestApi.waitLong(() -> label(row(menu, 9), R.id.iap_price).equals(error)
                && row(menu, 9).findViewById(R.id.iap_buy).getVisibility() == View.INVISIBLE);
        // The waits check that refreshIapState(0) shows the buy button again and
        // refreshIapState(4) hides it.
        adapter.refreshIapState(0);
        TestApi.waitLong(() -> row(menu, 9).findViewById(R.id.iap_buy).getVisibility() == View.VISIBLE);
        adapter.refreshIapState(4);
        TestApi.waitLong(() -> row(menu, 9).findViewById(R.id.iap_buy).getVisibility() == View.INVISIBLE);
    }

    /**
     * Saves a favourite with the same id as city and forecast city, stamped with the current time.
     */
    private void favourite(int cityId, String name) {
        FavouriteEntity city = new FavouriteEntity();
        city.setCityId(cityId);
        city.setForecastCityId(cityId);
        city.setName(name);
        city.setUpdatedAt(new java.util.Date());
        new WeatherRepository(app).save(city);
    }

    private static String label(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Reads the city name of a row that must already be laid out, or the holder lookup returns
     * null.
     */
    private static String placeName(RecyclerView list, int position) {
        View row = list.findViewHolderForLayoutPosition(position).itemView;
        return ((TextView) row.findViewById(R.id.city_name)).getText().toString();
    }

    /** Taps an item of the screen's own toolbar menu view. */
    static void menuAction(android.app.Activity screen, int id) {
        // The screen has its own ActionMenuView, so items are fired through its menu;
        // performIdentifierAction returns false for an id it does not handle, which fails the
        // assert.
        ActionMenuView menuView = screen.findViewById(R.id.menu_item);
        assertTrue(menuView.getMenu().performIdentifierAction(id, 0));
    }
    /** Scrolls the menu list to a row and returns it once laid out. */
    static View row(MenuActivity menu, int position) throws Exception {
        RecyclerView list = menu.findViewById(R.id.menu_main_rv);
        // The row is only laid out on a later frame, so the method waits for its holder before
        // returning it.
        list.scrollToPosition(position);
        TestApi.waitLong(() -> list.findViewHolderForLayoutPosition(position) != null);
        return list.findViewHolderForLayoutPosition(position).itemView;
    }

    /** Taps a menu row and starts the content screen it asks for (request 1008). */
    static MenuContentViewActivity openRow(MenuActivity menu, int position) throws Exception {
        row(menu, position).performClick();
        // The menu must have asked for the enter-from-right transition.
        assertEquals(R.anim.enter_right, shadowOf(menu).getPendingTransitionEnterAnimationResourceId());
        // Starts the activity the menu requested with request code 1008 and returns it.
        MenuContentViewActivity screen = TestApi.startRequested(menu, 1008, MenuContentViewActivity.class);
        // Runs 100 ms of main-looper time so the content screen's fragment is attached before its
        // views are read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        return screen;
    }

    private static String friendlyPage(MenuActivity menu) throws Exception {
        // With no places, the friendly row is at 8.
        MenuContentViewActivity screen = openRow(menu, 8);
        WebView web = screen.findViewById(R.id.webView);
        // Waits until the WebView has been given a URL.
        TestApi.waitLong(() -> shadowOf(web).getLastLoadedUrl() != null);
        // Leaves the screen so the menu can open it again later in the same test.
        screen.onBackPressed();
        return shadowOf(web).getLastLoadedUrl();
    }

    private static void assertLeftWithAnimation(android.app.Activity screen) {
        assertTrue(screen.isFinishing());
        assertEquals(R.anim.exit_right, shadowOf(screen).getPendingTransitionExitAnimationResourceId());
    }
}
