/*
 * Drives MainActivity's statistics tab against a TestApi server. Each test puts the answer body
 * for the historic and accuracy paths in api.bodies before the start, waits for views or dialogs
 * to change, then checks the texts and what api.requests and api.count recorded. The first test
 * checks which city is asked for and what both pages show. The second checks PROGRESS, ERROR and
 * failed answers. The third checks that a new current city clears both pages and that they then
 * ask for the new city.
 */
package se.jalrerex.climendo;

import android.app.Application;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import se.jalrerex.climendo.helper.CustomViewPager;
import se.jalrerex.climendo_basic.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTabTest {

    /**
     * Path prefixes of the two statistics resources; requests are matched against them with
     * startsWith and counted with api.count.
     */
    private static final String HISTORIC = "/api/v5/historic/";
    private static final String ACCURACY = "/api/v5/location_accuracy/";

    private TestApi api;
    private Application app;

    @Before
    public void setUp() throws Exception {
        api = new TestApi();
        app = RuntimeEnvironment.getApplication();
        // Stored before any activity starts, so every test reads the same unit setting.
        TestApi.setUnits(app, 4);
    }

    @After
    public void tearDown() throws Exception {
        // Each test gets its own server: setUp makes a new TestApi and this shuts it down.
        api.shutdown();
    }

    /**
     * Looks the view up in the whole activity; the overload below looks it up within one list row.
     */
    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void statisticsTabShowsHistoricalThenAccuracyPageOfCurrentCity() throws Exception {
        api.bodies.put(HISTORIC, TestApi.historical("CREATED"));
        api.bodies.put(ACCURACY, TestApi.accuracy("CREATED"));
        // Both bodies are in place before the start, since each page asks for its data when it
        // resumes.
        MainActivity main = api.startMain(2).get();
        RecyclerView history = main.findViewById(R.id.historical_rv);
        // Three children: the header row at position 0 and one row for each year at positions 1
        // and 2.
        TestApi.waitFor(() -> history.getChildCount() == 3);
        // Every path beginning with "/api/v5/h" must carry location=2673730, the id of the city
        // the app starts with; other paths are not checked.
        assertTrue(api.requests.stream().allMatch(r -> !r.getPath().startsWith("/api/v5/h") || r.getPath().contains("location=2673730")));

        RecyclerView.LayoutManager rows = history.getLayoutManager();
        assertEquals("Dec 16, 14:00", text(rows.findViewByPosition(0), R.id.historical_date_time));
        View year = rows.findViewByPosition(1);
        assertEquals("2025 5°C 3 ms", text(year, R.id.date_time) + " " + text(year, R.id.temperature) + " " + text(year, R.id.wind));
        assertNotNull(((ImageView) year.findViewById(R.id.forecast)).getDrawable());
        year = rows.findViewByPosition(2);
        // The 2024 row shows "-" for its temperature.
        assertEquals("2024 - 7 ms", text(year, R.id.date_time) + " " + text(year, R.id.temperature) + " " + text(year, R.id.wind));

        TabLayout pages = main.findViewById(R.id.statistics_tabs);
        assertEquals("Accuracy", pages.getTabAt(1).getText());
        // Selecting the tab moves the pager to position 1; the wait lasts until the accuracy
        // answer has filled the page.
        pages.getTabAt(1).select();
        TestApi.waitFor(() -> text(main, R.id.accuracy_temperature_1day).equals("81%"));
        assertEquals(1, ((CustomViewPager) main.findViewById(R.id.statistics_pager)).getCurrentItem());
        assertEquals("2026-11-01 – 2026-11-30", text(main, R.id.accuracy_period));
        assertEquals("64% 72% 55%", text(main, R.id.accuracy_temperature_5day) + " "
                + text(main, R.id.accuracy_wind_1day) + " " + text(main, R.id.accuracy_wind_5day));
        assertEquals("Most accurate: Yr, SMHI", text(main, R.id.accuracy_temperature_1day_providers));
        assertEquals("Most accurate: Yr", text(main, R.id.accuracy_wind_5day_providers));
    }

    @Test
    public void progressAsksAgainWithTheDialogWhileErrorAndFailureShowTheErrorDialog() throws Exception {
        String fetching = app.getString(R.string.fetching_accuracy_msg);
        String error = app.getString(R.string.could_not_fetch_accurate_provider);
        // PROGRESS makes the historical page show the fetching dialog and post a retry. ERROR
        // makes the accuracy page show the error dialog, with no retry.
        api.bodies.put(HISTORIC, TestApi.historical("PROGRESS"));
        api.bodies.put(ACCURACY, TestApi.accuracy("ERROR"));
        ActivityController<MainActivity> controller = api.startMain(2);
        TestApi.waitFor(() -> TestApi.dialogMessages().contains(fetching) && TestApi.dialogMessages().contains(error));
        RecyclerView history = controller.get().findViewById(R.id.historical_rv);
        // A PROGRESS answer fills no rows.
        assertEquals(0, history.getAdapter().getItemCount());

        // While the answer is PROGRESS the historical page asks again; the ERROR page does not.
        api.bodies.put(HISTORIC, TestApi.historical("CREATED"));
        // Five seconds equals RETRY_DELAY_MS, so the posted retry runs. It gets the CREATED body,
        // fills three rows and dismisses the fetching dialog: two historic requests, and still one
        // accuracy request.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        TestApi.waitFor(() -> history.getAdapter().getItemCount() == 3);
        assertFalse(TestApi.dialogMessages().contains(fetching));
        assertEquals(2, api.count(HISTORIC));
        assertEquals(1, api.count(ACCURACY));

        // An incomplete page asks again when shown again; a failed request shows the error dialog.
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            // Clears the dialogs from the first round before the second.
            dialog.dismiss();
        }
        // With no body for the accuracy path, the next accuracy request fails.
        api.bodies.remove(ACCURACY);
        TabLayout tabs = controller.get().findViewById(R.id.footer_tab);
        // Leaving for footer tab 0 and returning to tab 2 resumes the pages. The accuracy page
        // ended with showingProgress false and asks again, making 2 requests. The historical page
        // got a complete answer, so it stays at 2.
        tabs.getTabAt(0).select();
        tabs.getTabAt(2).select();
        TestApi.waitFor(() -> TestApi.dialogMessages().contains(error));
        assertEquals(2, api.count(HISTORIC));
        assertEquals(2, api.count(ACCURACY));
    }

    @Test
    public void newCurrentCityResetsBothPages() throws Exception {
        api.bodies.put(HISTORIC, TestApi.historical("CREATED"));
        api.bodies.put(ACCURACY, TestApi.accuracy("CREATED"));
        ActivityController<MainActivity> controller = api.startMain(2);
        MainActivity main = controller.get();
        RecyclerView history = main.findViewById(R.id.historical_rv);
        ((TabLayout) main.findViewById(R.id.statistics_tabs)).getTabAt(1).select();
        TestApi.waitFor(() -> text(main, R.id.accuracy_temperature_1day).equals("81%") && history.getAdapter().getItemCount() == 3);

        // The user picks London in the search screen.
        shadowOf(main).clickMenuItem(R.id.action_search);
        // The search activity's intent is kept so its result can be delivered back.
        Intent search = shadowOf(app).getNextStartedActivity();
        // Stopped before the new city is saved, as when the search screen covers the app.
        controller.pause().stop();
        TestApi.saveCurrentCity(app, 2643743, "London");
        // Delivers the search result with request code 1002 and no data. Both pages must be
        // cleared at once, and the pager must go back to position 0.
        shadowOf(main).receiveResult(search, 1002, null);
        assertEquals(0, history.getAdapter().getItemCount());
        // The providers text is empty, so the joined string ends with the space after "0%".
        assertEquals("0% ", text(main, R.id.accuracy_temperature_1day) + " " + text(main, R.id.accuracy_temperature_1day_providers));
        assertEquals("", text(main, R.id.accuracy_period));
        assertEquals(0, ((CustomViewPager) main.findViewById(R.id.statistics_pager)).getCurrentItem());

        // Restart and resume make both pages ask again, now with location=2643743.
        controller.restart().resume();
        TestApi.waitFor(() -> history.getAdapter().getItemCount() == 3 && text(main, R.id.accuracy_temperature_1day).equals("81%"));
        assertTrue(api.requests.stream().anyMatch(r -> r.getPath().startsWith(HISTORIC) && r.getPath().contains("location=2643743")));
        assertTrue(api.requests.stream().anyMatch(r -> r.getPath().startsWith(ACCURACY) && r.getPath().contains("location=2643743")));
    }
}
