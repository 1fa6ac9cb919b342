/*
 * Exercises the hourly forecast tab against the local TestApi server, both through the running
 * main screen and through HourlyAdapter on its own. Each test gets a fresh TestApi in setUp, which
 * is shut down in tearDown. The server answers from its bodies map, and the tests rewrite that map
 * between loads to change what a reload returns. Rows are read back as rendered text by row and
 * header. The field hour is the start of the current hour, and every generated forecast is built
 * from it so its times line up with it.
 */
package se.jalrerex.climendo;

import android.app.Application;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.joda.time.LocalDateTime;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.jalrerex.climendo.adapter.HourlyAdapter;
import se.jalrerex.climendo.model.HourlyData;
import se.jalrerex.climendo_basic.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HourlyTabTest {

    /**
     * Path prefix of the hourly endpoint: the key of the served body, and the string used to match
     * and count recorded requests.
     */
    private static final String HOURLY = "/api/v5/hourly_forecasts/";

    private TestApi api;
    private Application app;
    /**
     * Millis, seconds and minutes are cleared, so 14:37:12.345 becomes 14:00:00.000 and
     * hour.plusHours(h) falls on the same whole hours as the served data.
     */
    private final LocalDateTime hour = new LocalDateTime().withMillisOfSecond(0).withSecondOfMinute(0).withMinuteOfHour(0);

    @Before
    public void setUp() throws Exception {
        api = new TestApi();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        api.shutdown();
    }

    /**
     * Joins the time, temperature, precipitation and wind texts of the row at position with single
     * spaces and no space after wind, giving strings like "3pm 2°C 0.5 mm 4 ms". The row must be
     * laid out, because findViewByPosition returns null for rows that are not.
     */
    private static String row(RecyclerView list, int position) {
        View row = list.getLayoutManager().findViewByPosition(position);
        StringBuilder text = new StringBuilder();
        for (int id : new int[]{R.id.time, R.id.temperature_label, R.id.precipitation, R.id.wind}) {
            text.append(((TextView) row.findViewById(id)).getText()).append(id == R.id.wind ? "" : " ");
        }
        return text.toString();
    }

    /**
     * Drags from y=10 to y=610 in ten 60-pixel moves, 10 ms apart, down the horizontal middle. The
     * test asserts this is enough to start the refresh.
     */
    private static void pullDown(View view) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, 10 + 60 * i, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, 610, 0));
    }

    @Test
    public void hourlyTabListsHoursFromTheCurrentOneAndReloadsOnPull() throws Exception {
        // Unit setting chosen before launch; the unit text asserted below (°C, mm, ms) depends on
        // it.
        TestApi.setUnits(app, 3);
        // Thirty entries starting two hours in the past, so the adapter must skip the first two.
        api.bodies.put(HOURLY, TestApi.hourly(hour.minusHours(2), 30));
        MainActivity main = api.startMain(1).get();
        RecyclerView list = main.findViewById(R.id.hourly_rv);
        // More than three children means the ad rows and at least the first hour rows are laid out
        // before position 2 is read.
        TestApi.waitFor(() -> list.getChildCount() > 3);
        // The request must hit the hourly endpoint with the location id the screen was started
        // for.
        assertTrue(api.requests.stream().anyMatch(r -> r.getPath().startsWith(HOURLY) && r.getPath().contains("location=2673730")));

        // Positions 0 and 1 hold the ad; the current hour (temperature 2) comes first.
        String marker = hour.getHourOfDay() < 12 ? "am" : "pm";
        assertEquals(hour.toString("h") + marker + " 2°C 0.5 mm 4 ms", row(list, 2));
        assertNotNull(((android.widget.ImageView) list.getLayoutManager().findViewByPosition(2).findViewById(R.id.forecast)).getDrawable());
        assertEquals("Today", header(list, 2));

        // The served data now starts three hours back, so the current hour is the fourth entry;
        // the final wait expects it to read 3°C instead of 2°C.
        api.bodies.put(HOURLY, TestApi.hourly(hour.minusHours(3), 30));
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_refresh);
        pullDown(swipe);
        assertTrue(swipe.isRefreshing());
        // The spinner animation that hands the pull on to the listener does not run under Robolectric.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The reload is done when a second hourly request was made, the spinner has stopped and
        // position 2 shows the new data.
        TestApi.waitFor(() -> api.count(HOURLY) == 2 && !swipe.isRefreshing() && row(list, 2).contains(" 3°C"));
    }

    /**
     * Creates a fresh header holder and binds it for position, so a header's text can be read
     * whether or not it is on screen.
     */
    private static String header(RecyclerView list, int position) {
        HourlyAdapter adapter = (HourlyAdapter) list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.onCreateHeaderViewHolder(list);
        adapter.onBindHeaderViewHolder(holder, position);
        return ((TextView) holder.itemView).getText().toString();
    }

    @Test
    public void failedHourlyLoadShowsTheErrorDialog() throws Exception {
        // No hourly body is put in the map here; the test expects the load to fail, an error
        // dialog to show and the list to stay empty.
        MainActivity main = api.startMain(1).get();
        String message = app.getString(R.string.could_not_fetch_forecast_msg);
        TestApi.waitFor(() -> TestApi.dialogMessages().contains(message));
        assertEquals(0, ((RecyclerView) main.findViewById(R.id.hourly_rv)).getAdapter().getItemCount());
    }

    @Test
    public void setDataKeepsTheCurrentAndLaterHoursBetweenAdsUnderDayHeaders() {
        HourlyAdapter adapter = new HourlyAdapter(app);
        List<HourlyData> data = new ArrayList<>();
        // Fifty-two entries, from two hours ago to 49 hours ahead, with dateTime in the format the
        // API sends.
        for (int h = -2; h < 50; h++) {
            HourlyData entry = new HourlyData();
            entry.setDateTime(hour.plusHours(h).toString("yyyy-MM-dd HH:mm:ss"));
            data.add(entry);
        }
        adapter.setData(data);
        // The two past hours go; the ad's header and row come before and after the 50 hours.
        assertEquals(54, adapter.getItemCount());
        int[] types = {adapter.getItemViewType(0), adapter.getItemViewType(1), adapter.getItemViewType(2),
                adapter.getItemViewType(51), adapter.getItemViewType(52), adapter.getItemViewType(53)};
        // Type 3 is the ad header, type 4 the ad row and type 2 an hour row, as the first three
        // and last three positions show.
        assertArrayEquals(new int[]{3, 4, 2, 2, 3, 4}, types);
        // The ad header belongs to no day (-1); day header ids go 100 for today and 200 for
        // tomorrow.
        assertEquals(-1, adapter.getHeaderId(0));
        assertEquals(100, adapter.getHeaderId(2));

        RecyclerView list = new RecyclerView(app);
        list.setLayoutManager(new LinearLayoutManager(app));
        list.setAdapter(adapter);
        // Position 2 is the current hour, so tomorrow's first hour is 24 - hourOfDay further on;
        // at 14:00 that is 2 + 10 = 12.
        int tomorrow = 2 + 24 - hour.getHourOfDay();
        assertEquals(200, adapter.getHeaderId(tomorrow));
        // The day after tomorrow is labelled with a US-formatted month abbreviation, day and year
        // rather than a relative word.
        assertEquals("Today Tomorrow " + hour.plusDays(2).toString("MMM d, yyyy", Locale.US),
                header(list, tomorrow - 1) + " " + header(list, tomorrow) + " " + header(list, tomorrow + 24));

        // Without a current or later hour there is nothing to show, ads included.
        adapter.setData(data.subList(0, 2));
        // The two entries left are both in the past, so no rows remain.
        assertEquals(0, adapter.getItemCount());
    }
}
