package se.jalrerex.climendo;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import se.jalrerex.climendo.controller.MenuActivity;
import se.jalrerex.climendo.dao.FavouriteEntity;
import se.jalrerex.climendo.helper.PreferenceStore;
import se.jalrerex.climendo.helper.WeatherRepository;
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
        new PreferenceStore(app).setTemperatureUnit(1);
        TestApi.saveCurrentCity(app, 2673730, "Stockholm");
        api.bodies.put("/api/v5/forecasts/", TestApi.forecasts(new LocalDate().plusDays(1), 3));
    }

    @After
    public void tearDown() throws Exception {
        api.shutdown();
    }

    @Test
    public void placesListFavouritesAndPickingOrRemovingOneUpdatesTheMainScreen() throws Exception {
        favourite(2673730, "Stockholm");
        favourite(2711537, "Gothenburg");
        MainActivity main = TestApi.startMain();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_add_to_favourite).isChecked());

        // Newest first: Gothenburg, then Stockholm, whose remove toggle deletes it.
        MenuActivity menu = TestApi.openMenu(main);
        RecyclerView places = menu.findViewById(R.id.menu_main_rv);
        assertEquals("Gothenburg", placeName(places, 1));
        places.findViewHolderForLayoutPosition(2).itemView.findViewById(R.id.toggle_favourite).performClick();
        menuAction(menu, R.id.menu_close);
        TestApi.returnResult(main, menu);
        assertFalse(toolbar.getMenu().findItem(R.id.action_add_to_favourite).isChecked());
        assertEquals(1, new WeatherRepository(app).queryFavourites(true).size());

        menu = TestApi.openMenu(main);
        places = menu.findViewById(R.id.menu_main_rv);
        places.findViewHolderForLayoutPosition(1).itemView.performClick();
        assertTrue(menu.isFinishing());
        api.requests.clear();
        TestApi.returnResult(main, menu);
        TestApi.waitLong(() -> api.requests.stream().anyMatch(r -> r.getPath().contains("location=2711537")));
        TextView title = main.findViewById(R.id.toolbar_title);
        assertEquals("Gothenburg", title.getText().toString());
        assertTrue(toolbar.getMenu().findItem(R.id.action_add_to_favourite).isChecked());
    }

    private void favourite(int cityId, String name) {
        FavouriteEntity city = new FavouriteEntity();
        city.setCityId(cityId);
        city.setForecastCityId(cityId);
        city.setName(name);
        city.setUpdatedAt(new java.util.Date());
        new WeatherRepository(app).save(city);
    }

    private static String placeName(RecyclerView list, int position) {
        View row = list.findViewHolderForLayoutPosition(position).itemView;
        return ((TextView) row.findViewById(R.id.city_name)).getText().toString();
    }

    /** Taps an item of the screen's own toolbar menu view. */
    static void menuAction(android.app.Activity screen, int id) {
        ActionMenuView menuView = screen.findViewById(R.id.menu_item);
        assertTrue(menuView.getMenu().performIdentifierAction(id, 0));
    }
}
