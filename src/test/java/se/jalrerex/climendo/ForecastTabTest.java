/*
 * Covers the forecast tab of the main screen against forecast bodies served by the test API: the
 * day strip, the list of periods with its sticky day headers and ad slots, pull-to-refresh,
 * retries, the error dialog and the reload after a long time in the background. Most tests fix the
 * Joda clock, put a forecast body for the endpoint path, start the main screen through startMain
 * and then read views by position. Two tests instead drive the list and strip adapters directly
 * with lists parsed from the same bodies. The Joda clock is reset after each test, so a fixed time
 * never leaks into the next one.
 */
package se.jalrerex.climendo;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import org.robolectric.shadows.ShadowDialog;

import se.jalrerex.climendo.adapter.ForecastAdapter;
import se.jalrerex.climendo.adapter.QuickGlimpseAdapter;
import se.jalrerex.climendo.helper.PreferenceStore;
import se.jalrerex.climendo.helper.WeatherViews;
import se.jalrerex.climendo.model.ForecastData;
import se.jalrerex.climendo_basic.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ForecastTabTest {

    private TestApi api;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Taken when the test object is made; the tests build their forecast bodies and expected day
     * names from this date.
     */
    private final LocalDate today = new LocalDate();

    @Before
    public void setUp() throws Exception {
        api = new TestApi();
        // Unit and time format settings are stored before any activity starts, since the label
        // texts asserted below ("2°C", "0.5 mm", "4 ms", "14:00") depend on them.
        PreferenceStore units = new PreferenceStore(app);
        units.setTemperatureUnit(1);
        units.setWindSpeedUnit(5);
        units.setPrecipitationUnit(9);
        units.setTimeFormat(4);
        // Every test starts with Stockholm as the saved current city, which the first tab's
        // toolbar title shows.
        TestApi.saveCurrentCity(app, 2673730, "Stockholm");
    }

    @After
    public void tearDown() throws Exception {
        // Tests fix the Joda clock; without this reset, later tests would see a frozen time.
        DateTimeUtils.setCurrentMillisSystem();
        api.shutdown();
    }

    /** Starts the main screen as the splash screen leaves it, and waits for the list. */
    static ActivityController<MainActivity> startMain(Application app, int rows) throws Exception {
        // Recording now as the background time means the resume check, which reloads only after
        // more than an hour away, sees no gap on start.
        new PreferenceStore(app).setEnterBackgroundTime(DateTime.now());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView periods = controller.get().findViewById(R.id.period_forecast);
        // The adapter count alone can be reached before layout; the wait also requires laid-out
        // children so that findViewByPosition can return rows.
        TestApi.waitFor(() -> periods.getAdapter().getItemCount() == rows && periods.getChildCount() > 0);
        return controller;
    }

    /** The messages of the app's dialogs shown from the given index on (not the rating library's). */
    static List<String> appDialogTexts(int from) {
        List<String> texts = new ArrayList<>();
        // Robolectric keeps every dialog shown so far in one list, so callers pass the size they
        // saw before to look only at newer ones.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (Dialog dialog : shown.subList(from, shown.size())) {
            // Only support AlertDialogs are kept, which leaves out dialogs of other types in the
            // list.
            if (dialog instanceof android.support.v7.app.AlertDialog) {
                texts.add(text(dialog.getWindow().getDecorView(), android.R.id.message));
            }
        }
        return texts;
    }

    static String text(View root, int id) {
        // Throws a ClassCastException if the id is not a TextView and a NullPointerException if it
        // is absent, which fails the calling test.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    @Config(qualifiers = "h1800dp")
    public void showsDayStripAndPeriodsNotYetOverWithAdSlots() throws Exception {
        // 15:00 today, past today's periods 0 and 1, while period 2, labelled 14:00, still counts
        // as not over.
        DateTimeUtils.setCurrentMillisFixed(today.toLocalDateTime(new LocalTime(15, 0)).toDateTime().getMillis());
        // Three days from today; the replacement turns the forecast code of each period 2 from "1"
        // to "2", which sets the icon checked below.
        api.bodies.put("/api/v5/forecasts/", TestApi.forecasts(today, 3)
                .replaceAll("(\"for_period_of_day\":\"2\",\"forecast\":)\"1\"", "$1\"2\""));
        // 14 rows: today's periods 2 and 3 (rows 0-1), an ad pair (2-3), two full days (4-11) and
        // a closing ad pair (12-13).
        MainActivity main = startMain(app, 14).get();

        RecyclerView days = main.findViewById(R.id.quick_glimpse);
        assertEquals(3, days.getAdapter().getItemCount());
        View cell = days.getLayoutManager().findViewByPosition(1);
        assertEquals(new LocalDate().plusDays(1).dayOfWeek().getAsShortText(java.util.Locale.US), text(cell, R.id.day_in_week));
        // The second day's periods carry temperatures 10 to 13, so its cell shows 13 as the
        // highest and 10 as the lowest.
        assertEquals("13°", text(cell, R.id.highest_temp));
        assertEquals("10°", text(cell, R.id.lowest_temp));
        ImageView icon = cell.findViewById(R.id.weather_summary);
        assertEquals(R.drawable.ic_forecast_2, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // Today's periods 0 and 1 are over at 15:00: the list starts at period 2 (temperature 2).
        RecyclerView periods = main.findViewById(R.id.period_forecast);
        RecyclerView.LayoutManager rows = periods.getLayoutManager();
        View first = rows.findViewByPosition(0);
        assertEquals("14:00", text(first, R.id.period_label));
        assertEquals("2°C", text(first, R.id.temperature_label));
        assertEquals("0.5 mm", text(first, R.id.forecast));
        assertEquals("4 ms", text(first, R.id.wind));
        assertEquals("Fairly certain", text(first, R.id.probability));
        assertEquals("20:00", text(rows.findViewByPosition(1), R.id.period_label));
        // The ad header and ad row follow the first day, and close the list.
        for (int p : new int[]{2, 12}) {
            assertEquals("Advertisement", ((TextView) rows.findViewByPosition(p)).getText().toString());
            assertTrue(rows.findViewByPosition(p + 1).findViewById(R.id.ad_view) != null);
        }
        // Row 4 is the second day's period 0 (temperature 10) and row 8 the third day's period 0
        // (temperature 20).
        assertEquals("10°C", text(rows.findViewByPosition(4), R.id.temperature_label));
        assertEquals("20°C", text(rows.findViewByPosition(8), R.id.temperature_label));

        // Decoration 1 is read as the sticky header decoration; headers are asked for at the first
        // row of each day: 0, 4 and 8.
        StickyRecyclerHeadersDecoration headers = (StickyRecyclerHeadersDecoration) periods.getItemDecorationAt(1);
        assertTrue(text(headers.getHeaderView(periods, 0), R.id.today_label).startsWith("Today, "));
        assertTrue(text(headers.getHeaderView(periods, 4), R.id.today_label).startsWith("Tomorrow, "));
        LocalDate third = today.plusDays(2);
        assertEquals(third.dayOfWeek().getAsText(java.util.Locale.US) + ", " + third.monthOfYear().getAsShortText(java.util.Locale.US)
                + " " + third.getDayOfMonth(), text(headers.getHeaderView(periods, 8), R.id.today_label));
    }

    /**
     * Pulls the list down. Robolectric draws no frames, so the spinner's animation end, which
     * starts the refresh, is delivered here as a drawn frame would.
     */
    static void pull(View swipe) throws Exception {
        long t = SystemClock.uptimeMillis();
        // Each pair is an action and a y position: a press at 50, then moves to 120 and 700, and a
        // release at 700, a drag of 650 pixels down.
        int[][] steps = {{MotionEvent.ACTION_DOWN, 50}, {MotionEvent.ACTION_MOVE, 120}, {MotionEvent.ACTION_MOVE, 700},
                {MotionEvent.ACTION_UP, 700}};
        for (int[] step : steps) {
            // All events share the down time t, while each event time is 20 ms later than the one
            // before.
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t += 20, step[0], 100, step[1], 0));
        }
        // onAnimationEnd is protected on View, so it is reached by reflection and made accessible.
        java.lang.reflect.Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        ViewGroup layout = (ViewGroup) swipe;
        // The layout holds the list and the spinner; whichever child is not the RecyclerView is
        // taken as the spinner.
        end.invoke(layout.getChildAt(layout.getChildAt(0) instanceof RecyclerView ? 1 : 0)); // the spinner
    }

    @Test
    public void dayStripScrollsListPullReloadsAndFailureShowsErrorDialog() throws Exception {
        LocalDate tomorrow = today.plusDays(1);
        // Starting tomorrow, no period is over: 4 rows, an ad pair, 4 rows, 4 rows and a closing
        // ad pair make 16.
        api.bodies.put("/api/v5/forecasts/", TestApi.forecasts(tomorrow, 3));
        MainActivity main = startMain(app, 16).get();
        RecyclerView days = main.findViewById(R.id.quick_glimpse);
        RecyclerView periods = main.findViewById(R.id.period_forecast);
        LinearLayoutManager rows = (LinearLayoutManager) periods.getLayoutManager();

        // Every "temperature":0 becomes -5, so after the reload the first row must read -5°C.
        api.bodies.put("/api/v5/forecasts/", TestApi.forecasts(tomorrow, 3).replace("\"temperature\":0,", "\"temperature\":-5,"));
        pull(main.findViewById(R.id.swipe_refresh));
        // The second request to the forecast path shows that the pull started a real fetch.
        TestApi.waitFor(() -> api.requests.stream().filter(r -> r.getPath().startsWith("/api/v5/forecasts/")).count() == 2);
        TestApi.waitFor(() -> rows.findViewByPosition(0) != null
                && text(rows.findViewByPosition(0), R.id.temperature_label).equals("-5°C"));

        // With no body for the forecast path the next fetch fails, and the failure must surface as
        // the app's error dialog.
        api.bodies.remove("/api/v5/forecasts/");
        pull(main.findViewById(R.id.swipe_refresh));
        TestApi.waitFor(() -> appDialogTexts(0).contains(app.getString(R.string.could_not_fetch_forecast_msg)));

        // The third day starts at row 10, after the first day's four rows, the ad pair and four rows.
        days.getLayoutManager().findViewByPosition(2).performClick();
        TestApi.waitFor(() -> rows.findFirstCompletelyVisibleItemPosition() == 10);
    }

    @Test
    public void answerWithNoDataProviderIsFetchedTwiceMoreTwoSecondsApart() throws Exception {
        // The first "Yr" object gets a nodata entry, which marks the answer as missing that
        // provider's data.
        api.bodies.put("/api/v5/forecasts/", TestApi.forecasts(today.plusDays(1), 2)
                .replaceFirst("\"Yr\":\\{", "\"Yr\":{\"nodata\":\"nodata\","));
        startMain(app, 12);
        // Each round checks that no new fetch comes within 1900 ms of clock time, and then waits
        // for the next one; the third fetch is the last.
        for (int fetches = 1; fetches <= 3; fetches++) {
            assertEquals(fetches, forecastRequests());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
            assertEquals(fetches, forecastRequests());
            final int next = fetches + 1;
            if (fetches < 3) {
                TestApi.waitFor(() -> forecastRequests() == next);
                // Real time, unlike the idled looper clock, so the background fetch just seen can
                // finish before the next round's checks.
                Thread.sleep(300);
            }
        }
        // Two more seconds after the third fetch bring no fourth, so the retries stop after two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(3, forecastRequests());
    }

    @Test
    public void progressImageStopsTurningOnceTheListShows() throws Exception {
        api.bodies.put("/api/v5/forecasts/", TestApi.forecasts(today.plusDays(1), 2));
        ImageView image = startMain(app, 12).get().findViewById(R.id.image);
        // The first 100 ms let the list's arrival take effect before the drawable is read as the
        // resting one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        int shown = shadowOf(image.getDrawable()).getCreatedFromResId();
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The same resource every 100 ms for a second means the image no longer changes once
            // the list is shown.
            assertEquals(shown, shadowOf(image.getDrawable()).getCreatedFromResId());
        }
    }

    private long forecastRequests() {
        return api.requests.stream().filter(r -> r.getPath().startsWith("/api/v5/forecasts/")).count();
    }

    private static List<ForecastData> parse(String envelope) {
        // Only the "objects" array of the envelope is deserialized; other fields of the envelope
        // are ignored.
        JsonElement objects = new JsonParser().parse(envelope).getAsJsonObject().get("objects");
        // Copied into an ArrayList, so callers get a list that can be resized.
        return new ArrayList<>(Arrays.asList(new Gson().fromJson(objects, ForecastData[].class)));
    }

    @Test
    public void setForecastDataDropsPeriodsOverAndPlacesAdSlots() {
        DateTimeUtils.setCurrentMillisFixed(today.toLocalDateTime(new LocalTime(15, 0)).toDateTime().getMillis());
        // Today's period 0 has no Climendo data: it takes date and period from the wrapper and is dropped too.
        String body = TestApi.forecasts(today, 10).replaceFirst("\"Climendo\":\\{[^}]*\\}", "\"Climendo\":{\"nodata\":\"nodata\"}");
        ForecastAdapter adapter = new ForecastAdapter(app);
        adapter.setForecastData(parse(body));

        // 38 periods not over, plus ad pairs after the first and the seventh day and at the end.
        assertEquals(44, adapter.getItemCount());
        for (int p = 0; p < 44; p++) {
            // Day 0 fills rows 0-1, its ad pair is 2-3, days 1-6 fill 4-27, the second ad pair is
            // 28-29, days 7-9 fill 30-41 and the last pair is 42-43; types 4 and 5 are the two
            // rows of each pair and 1 a period row.
            int type = (p == 2 || p == 28 || p == 42) ? 4 : (p == 3 || p == 29 || p == 43) ? 5 : 1;
            assertEquals("row " + p, type, adapter.getItemViewType(p));
        }
        List<Integer> ids = adapter.getHeaderIds();
        // Each ad pair takes the header id of the day above it: rows 0-3 are day 0, 4-7 day 1 and
        // row 8 starts day 2.
        assertEquals(Arrays.asList(0, 0, 0, 0, 1, 1, 1, 1, 2), ids.subList(0, 9));
        // Rows 26-29 carry day 6 (two periods and the ad pair after the seventh day), and row 30
        // starts day 7.
        assertEquals(Arrays.asList(6, 6, 6, 6, 7), ids.subList(26, 31));
        // Day 9's four rows and the closing ad pair, rows 38-43, all carry header id 9.
        assertEquals(Arrays.asList(9, 9, 9, 9, 9, 9), ids.subList(38, 44));
        // Picking the second or the eighth day shows its ad pair above it.
        assertEquals(2, adapter.getFirstPositionForHeader(1));
        assertEquals(8, adapter.getFirstPositionForHeader(2));
        assertEquals(28, adapter.getFirstPositionForHeader(7));

        // Comparison opens from rows up to four days ahead: day four (row 16), not day five (row 20).
        for (int p : new int[]{16, 20}) {
            // A period row (type 1) is created with the app theme around a bare parent and bound
            // by hand at each position.
            RecyclerView.ViewHolder row = adapter.createViewHolder(new FrameLayout(new ContextThemeWrapper(app, R.style.AppTheme)), 1);
            adapter.bindViewHolder(row, p);
            // Row 16 is day 4's first period and row 20 day 5's; only the first shows the arrow.
            assertEquals(p == 16 ? View.VISIBLE : View.INVISIBLE, row.itemView.findViewById(R.id.right_arrow).getVisibility());
        }

        // At 03:00 all four periods of the first day given are over, and its ad pair goes with them.
        DateTimeUtils.setCurrentMillisFixed(today.toLocalDateTime(new LocalTime(3, 0)).toDateTime().getMillis());
        // The body starts yesterday; with yesterday's periods and its ad pair gone, today and
        // tomorrow give 8 rows and the closing pair 2, so 10.
        adapter.setForecastData(parse(TestApi.forecasts(today.minusDays(1), 3)));
        assertEquals(10, adapter.getItemCount());
        // Rows 0-7 are all periods, and row 8 starts the closing ad pair; no ad pair remains
        // between the two days.
        assertEquals(Arrays.asList(1, 1, 1, 1, 4), Arrays.asList(adapter.getItemViewType(0), adapter.getItemViewType(1),
                adapter.getItemViewType(4), adapter.getItemViewType(5), adapter.getItemViewType(8)));

        // After this, the same body gives 38 rows with no ad pair at all.
        WeatherViews.disablePrompt();
        DateTimeUtils.setCurrentMillisFixed(today.toLocalDateTime(new LocalTime(15, 0)).toDateTime().getMillis());
        adapter.setForecastData(parse(body));
        assertEquals(38, adapter.getItemCount());
        assertEquals(1, adapter.getItemViewType(2));
        // Without ad rows, day 0 takes rows 0-1 and day 1 rows 2-5, so day 2 starts at row 6.
        assertEquals(6, adapter.getFirstPositionForHeader(2));
    }

    @Test
    public void setForecastsMakesOneCellPerDay() {
        // Period 2 gives each day its icon; day two's period 0 has no Climendo data. The fourth day
        // has only its period 2, with another icon.
        List<String> rows = new ArrayList<>();
        for (int d = 0; d < 4; d++) {
            // Days 0-2 take periods 0 to 3 and day 3 only period 2, so 13 rows; each temperature
            // is 10 times the day plus the period.
            for (int p = d == 3 ? 2 : 0; p < (d == 3 ? 3 : 4); p++) {
                String row = TestApi.forecastRow(today.plusDays(d), p, 10 * d + p);
                row = p == 2 ? row.replace("\"forecast\":\"1\"", d == 3 ? "\"forecast\":\"0\"" : "\"forecast\":\"2\"") : row;
                // Day 1's period 0 gets no Climendo data, so its temperature 10 is left out of
                // that day's range.
                rows.add(d == 1 && p == 0 ? row.replaceFirst("\"Climendo\":\\{[^}]*\\}", "\"Climendo\":{\"nodata\":\"nodata\"}") : row);
            }
        }
        List<ForecastData> list = parse(TestApi.envelope(rows));
        QuickGlimpseAdapter adapter = new QuickGlimpseAdapter(app);
        adapter.setForecasts(list);
        assertEquals(13, list.size());
        assertEquals(4, adapter.getItemCount());
        // Low and high per day: 0-3, 11-13 (period 0 left out), 20-23, and 32 alone for the fourth
        // day.
        String[] expected = {"0° 3°", "11° 13°", "20° 23°", "32° 32°"};
        for (int d = 0; d < 4; d++) {
            QuickGlimpseAdapter.GlimpseViewHolder cell = adapter.createGlimpseViewHolder(new FrameLayout(app), 0);
            adapter.bindGlimpse(cell, d);
            assertEquals(today.plusDays(d).dayOfWeek().getAsShortText(Locale.US), cell.dayView.getText().toString());
            assertEquals(expected[d], cell.lowTempView.getText() + " " + cell.highTempView.getText());
            assertEquals(d == 3 ? R.drawable.ic_forecast_0 : R.drawable.ic_forecast_2,
                    shadowOf(cell.iconView.getDrawable()).getCreatedFromResId());
        }

        // A list of one date makes one cell.
        adapter.setForecasts(new ArrayList<>(list.subList(0, 4)));
        assertEquals(1, adapter.getItemCount());
    }

    static boolean showsText(View view, String text) {
        // Only a shown TextView with exactly this text counts; hidden views and partial matches do
        // not.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        // Depth first through every child of a ViewGroup, stopping at the first match.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void resumeAfterMoreThanAnHourReloadsInBackground() throws Exception {
        DateTime now = DateTime.now();
        // The clock is frozen so that the background times set below are exactly one hour and one
        // hour plus 1 ms before it.
        DateTimeUtils.setCurrentMillisFixed(now.getMillis());
        api.bodies.put("/api/v5/forecasts/", TestApi.forecasts(today.plusDays(1), 2));
        ActivityController<MainActivity> controller = startMain(app, 12);
        PreferenceStore store = new PreferenceStore(app);

        controller.pause();
        // Exactly one hour away is not enough: no reload follows.
        store.setEnterBackgroundTime(now.minusHours(1));
        controller.resume();
        // Real time plus one looper pass give a reload, if one were started, the chance to reach
        // the server before the count is checked.
        Thread.sleep(500);
        TestApi.waitFor(() -> true);
        assertEquals(1, forecastRequests());

        controller.pause();
        // One millisecond more than an hour is enough: the in-background message shows and a
        // second request follows.
        store.setEnterBackgroundTime(now.minusHours(1).minusMillis(1));
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        View screen = controller.get().getWindow().getDecorView();
        assertTrue(showsText(screen, app.getString(R.string.fetching_forecast_in_bg)));
        TestApi.waitFor(() -> forecastRequests() == 2);

        // With the hourly tab open, that tab reloads.
        ((TabLayout) controller.get().findViewById(R.id.footer_tab)).getTabAt(1).select();
        TestApi.waitFor(() -> hourlyRequests() == 1);
        controller.pause();
        store.setEnterBackgroundTime(now.minusHours(2));
        controller.resume();
        // After a resume past the limit with the hourly tab open, the hourly endpoint is requested
        // again.
        TestApi.waitFor(() -> hourlyRequests() == 2);
    }

    private long hourlyRequests() {
        return api.requests.stream().filter(r -> r.getPath().startsWith("/api/v5/hourly_forecasts/")).count();
    }
}
