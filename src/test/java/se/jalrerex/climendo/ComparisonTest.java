/*
 * Tests the comparison list that MainActivity shows for one period: a row per provider, with the
 * city and the period's day and time in the toolbar. setUp sets Celsius and time format 4, saves
 * Stockholm, serves two forecasts from tomorrow and starts MainActivity through
 * ForecastTabTest.startMain. tapPeriod moves Joda's clock one second further before every tap, so
 * the list's double-tap guard lets it through, and tearDown puts the system clock back. Later
 * tests call showForecast directly to cover a new period, an empty period, a provider without
 * temperature across a Parcel restore, and the order of the rows.
 */
package se.jalrerex.climendo;

import android.app.Application;
import android.os.Bundle;
import android.os.Parcel;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.Gson;

import org.joda.time.DateTimeUtils;
import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import se.jalrerex.climendo.helper.PreferenceStore;
import se.jalrerex.climendo.model.ForecastData;
import se.jalrerex.climendo_basic.R;

import static org.junit.Assert.assertEquals;
import static se.jalrerex.climendo.ForecastTabTest.text;

@RunWith(RobolectricTestRunner.class)
public class ComparisonTest {

    private TestApi api;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every expected day name and request day comes from this date.
     */
    private final LocalDate tomorrow = new LocalDate().plusDays(1);
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * Joda clock offset in ms; it grows by 1000 with each tap, so the taps of one test are 1 s
     * apart in Joda time, however little real time passed.
     */
    private long clickTime;

    @Before
    public void setUp() throws Exception {
        api = new TestApi();
        new PreferenceStore(app).setTemperatureUnit(1);
        new PreferenceStore(app).setTimeFormat(4);
        TestApi.saveCurrentCity(app, 2673730, "Stockholm");
        api.bodies.put("/api/v5/forecasts/", TestApi.forecasts(tomorrow, 2));
        // The controller is kept so the restore test can drive the lifecycle.
        controller = ForecastTabTest.startMain(app, 12);
        main = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        // setCurrentMillisOffset changes Joda's clock for the whole process, so it is reset here
        // before the next test.
        DateTimeUtils.setCurrentMillisSystem();
        api.shutdown();
    }

    /** Taps the period row at the position, later than the list's double-tap guard. */
    private RecyclerView tapPeriod(int position) throws Exception {
        RecyclerView periods = main.findViewById(R.id.period_forecast);
        // After a return from the comparison the list is shown again, so the wait covers both its
        // attach and the laid-out row.
        TestApi.waitFor(() -> periods.isAttachedToWindow() && periods.getLayoutManager().findViewByPosition(position) != null);
        // Offsets run 1000, 2000, 3000: the third tap in the first test sees 3000 ms.
        DateTimeUtils.setCurrentMillisOffset(clickTime += 1000);
        periods.getLayoutManager().findViewByPosition(position).performClick();
        return comparison();
    }

    private RecyclerView comparison() throws Exception {
        // The list is looked up again on each call, so a rebuilt comparison view is found too.
        TestApi.waitFor(() -> main.findViewById(R.id.comparison_rv) != null
                && ((RecyclerView) main.findViewById(R.id.comparison_rv)).getChildCount() > 0);
        return main.findViewById(R.id.comparison_rv);
    }

    private void assertBackAtList() throws Exception {
        TestApi.waitFor(() -> main.findViewById(R.id.comparison_rv) == null && main.findViewById(R.id.period_forecast) != null);
    }

    @Test
    public void periodRowOpensComparisonAndBackReturnsToList() throws Exception {
        RecyclerView rows = tapPeriod(1);
        assertEquals("Stockholm", text(main.findViewById(R.id.toolbar), R.id.toolbar_title));
        // Period 1 of tomorrow reads "<weekday> 08:00", with the day name in US English.
        assertEquals(tomorrow.dayOfWeek().getAsText(java.util.Locale.US) + " 08:00",
                text(main.findViewById(R.id.toolbar), R.id.toolbar_subtitle));
        View climendo = rows.getLayoutManager().findViewByPosition(0);
        // Climendo is listed first with 1°C, Yr second with 2°C.
        assertEquals("Climendo 1°C", text(climendo, R.id.provider) + " " + text(climendo, R.id.temperature_label));
        View yr = rows.getLayoutManager().findViewByPosition(1);
        assertEquals("Yr 2°C", text(yr, R.id.provider) + " " + text(yr, R.id.temperature_label));

        // The list is left three ways in turn: the back button, system back and the first footer
        // tab.
        main.findViewById(R.id.back_button).performClick();
        assertBackAtList();

        tapPeriod(0);
        main.onBackPressed();
        assertBackAtList();

        tapPeriod(0);
        TabLayout tabs = main.findViewById(R.id.footer_tab);
        tabs.getTabAt(0).select();
        assertBackAtList();
    }

    private ForecastData.Data period(String json) {
        return new Gson().fromJson(json, ForecastData.class).getData();
    }

    @Test
    public void comparisonShownAgainTakesTheNewPeriodAndAnEmptyOneShowsOnlyItsAd() throws Exception {
        tapPeriod(1);
        LocalDate later = tomorrow.plusDays(1);
        // While the comparison is open, a new period replaces the city, the day and the rows:
        // period 2 of the day after tomorrow, Climendo at 30°C, "14:00".
        main.showForecast(period(TestApi.forecastRow(later, 2, 30)), "Uppsala");
        TestApi.waitFor(() -> "Uppsala".equals(text(main.findViewById(R.id.toolbar), R.id.toolbar_title))
                && "Climendo 30°C".equals(text(comparison().getChildAt(0), R.id.provider) + " "
                        + text(comparison().getChildAt(0), R.id.temperature_label)));
        assertEquals(later.dayOfWeek().getAsText(java.util.Locale.US) + " 14:00",
                text(main.findViewById(R.id.toolbar), R.id.toolbar_subtitle));

        // A period with empty data leaves two items, with the type-3 row at position 0.
        main.showForecast(period("{\"forecast\":{\"day\":\"" + later + "\",\"period\":2,\"data\":{}}}"), "Uppsala");
        TestApi.waitFor(() -> comparison().getAdapter().getItemCount() == 2);
        assertEquals(3, comparison().getAdapter().getItemViewType(0));
    }

    @Test
    public void comparisonOfAProviderWithoutTemperatureOutlivesARestore() throws Exception {
        // Climendo's data has no temperature key, so its row shows "?°".
        main.showForecast(period("{\"forecast\":{\"day\":\"" + tomorrow + "\",\"period\":1,\"data\":{\"Climendo\":{"
                + "\"for_date\":\"" + tomorrow + "\",\"for_period_of_day\":\"1\",\"forecast\":\"1\",\"id\":1,\"probability\":3}}}}"), "Stockholm");
        assertEquals("?°", text(comparison().getChildAt(0), R.id.temperature_label));

        // The saved state goes through a Parcel to a new activity, as when the app comes back.
        Bundle state = new Bundle();
        // Writing the state to a Parcel and reading it back makes it go through real parceling,
        // which an in-process Bundle would skip.
        controller.pause().saveInstanceState(state).stop().destroy();
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(state);
        // Rewinds the parcel so readBundle starts at the written data.
        parcel.setDataPosition(0);
        main = Robolectric.buildActivity(MainActivity.class).setup(parcel.readBundle(getClass().getClassLoader())).get();
        parcel.recycle();
        assertEquals("?°", text(comparison().getChildAt(0), R.id.temperature_label));
    }

    /**
     * h1000dp gives a screen tall enough for the six provider rows to be laid out for
     * findViewByPosition.
     */
    @Test
    @Config(qualifiers = "h1000dp")
    public void showForecastListsClimendoThenProvidersWithDataThenThoseWithout() throws Exception {
        // %s takes the day and %d the temperature, here the provider's index i.
        String provider = "{\"for_date\":\"%s\",\"for_period_of_day\":\"2\",\"forecast\":\"1\",\"id\":1,"
                + "\"temperature\":%d,\"wind_direction\":\"NW\",\"wind_speed\":4,\"probability\":3}";
        String[] names = {"Yr", "Smhi", "Accu", "Climendo", "Dmi", "Bom"};
        StringBuilder data = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            // Accu and Bom get a nodata body; Yr gets 0°, Smhi 1°, Climendo 3° and Dmi 4°.
            String body = names[i].equals("Accu") || names[i].equals("Bom") ? "{\"nodata\":\"nodata\"}"
                    : String.format(provider, tomorrow, i);
            data.append(i > 0 ? "," : "").append('"').append(names[i]).append("\":").append(body);
        }
        ForecastData.Data forecast = new Gson().fromJson("{\"forecast\":{\"day\":\"" + tomorrow + "\",\"period\":2,"
                + "\"data\":{" + data + "}}}", ForecastData.class).getData();

        main.showForecast(forecast, "Stockholm");
        RecyclerView rows = comparison();
        // The expected order is not the JSON order: Climendo, then Dmi, Smhi and Yr with data,
        // then Accu and Bom without.
        String[] expected = {"Climendo", "Dmi", "Smhi", "Yr", "Accu", "Bom"};
        for (int i = 0; i < expected.length; i++) {
            View row = rows.getLayoutManager().findViewByPosition(i);
            // Positions 4 and 5 are the no-data rows: they name the provider in provider_no_data,
            // show no_data and hide the data layout.
            boolean noData = i >= 4;
            assertEquals(expected[i], text(row, noData ? R.id.provider_no_data : R.id.provider));
            assertEquals(noData ? View.VISIBLE : View.INVISIBLE, row.findViewById(R.id.no_data).getVisibility());
            assertEquals(noData ? View.INVISIBLE : View.VISIBLE, row.findViewById(R.id.comparison_root_layout).getVisibility());
        }
        // After the six provider rows, position 6 has type 3.
        assertEquals(3, rows.getAdapter().getItemViewType(6));
    }
}
