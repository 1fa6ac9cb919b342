package se.jalrerex.climendo;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.joda.time.LocalDate;
import org.robolectric.shadows.ShadowChoreographer;

import se.jalrerex.climendo.dao.CurrentEntity;
import se.jalrerex.climendo.helper.WeatherRepository;
import se.jalrerex.climendo.service.BaseApiService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's API server for tests: a MockWebServer that the base-URL setting points at. Each path
 * answers with the body a test gives it; paths without one answer 404.
 */
public class TestApi {

    public final MockWebServer server = new MockWebServer();
    public final java.util.Map<String, String> bodies = new java.util.concurrent.ConcurrentHashMap<>();
    public final List<RecordedRequest> requests = new java.util.concurrent.CopyOnWriteArrayList<>();

    public TestApi() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                String path = request.getPath();
                for (java.util.Map.Entry<String, String> entry : bodies.entrySet()) {
                    if (path.startsWith(entry.getKey())) {
                        return new MockResponse().setBody(entry.getValue());
                    }
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        // Frames run only as the clock moves, so endless progress animations cannot stall idle().
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        System.setProperty(BaseApiService.API_URL_PROPERTY, server.url("/").toString());
    }

    public void shutdown() throws IOException {
        System.clearProperty(BaseApiService.API_URL_PROPERTY);
        server.shutdown();
    }

    /** The forecast rows of one period of one day: Climendo plus Yr, in the API's envelope. */
    public static String forecastRow(LocalDate day, int period, int temperature) {
        String date = day.toString("yyyy-MM-dd");
        String provider = "{\"for_date\":\"%s\",\"for_period_of_day\":\"%d\",\"forecast\":\"1\",\"id\":%d,"
                + "\"location\":2673730,\"precipitation\":0.5,\"probability\":3,\"temperature\":%d,"
                + "\"wind_direction\":\"NW\",\"wind_speed\":4}";
        return "{\"forecast\":{\"day\":\"" + date + "\",\"period\":" + period + ",\"probability\":\"3\",\"data\":{"
                + "\"Climendo\":" + String.format(provider, date, period, period + 1, temperature)
                + ",\"Yr\":" + String.format(provider, date, period, period + 100, temperature + 1) + "}}}";
    }

    /** Four periods a day for the given days; the temperature of day d, period p is 10 d + p. */
    public static String forecasts(LocalDate first, int days) {
        List<String> rows = new ArrayList<>();
        for (int d = 0; d < days; d++) {
            for (int p = 0; p < 4; p++) {
                rows.add(forecastRow(first.plusDays(d), p, 10 * d + p));
            }
        }
        return envelope(rows);
    }

    public static String envelope(List<String> objects) {
        return "{\"meta\":{\"limit\":100,\"offset\":0,\"total_count\":" + objects.size() + "},\"objects\":["
                + android.text.TextUtils.join(",", objects) + "]}";
    }

    /** Stores the current city, as the search screen or GPS lookup would. */
    public static CurrentEntity saveCurrentCity(Context context, int cityId, String name) {
        CurrentEntity city = new CurrentEntity();
        city.setCityId(cityId);
        city.setForecastCityId(cityId);
        city.setName(name);
        city.setCountry("Sweden");
        city.setUpdatedAt(new java.util.Date());
        new WeatherRepository(context).save(city);
        return city;
    }

    public static void setGpsRequired(Context context, boolean required) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key.gps.required", required).commit();
    }

    /** Runs the main looper until the condition holds, letting io threads work in between. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(10);
        while (System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met in 10 s");
    }

    /** Hourly rows from the given hour on, in the API's envelope; the temperature of hour h is h. */
    public static String hourly(org.joda.time.LocalDateTime first, int hours) {
        List<String> rows = new ArrayList<>();
        for (int h = 0; h < hours; h++) {
            rows.add("{\"date_time\":\"" + first.plusHours(h).toString("yyyy-MM-dd HH:00:00") + "\",\"forecast\":\"2\","
                    + "\"precipitation\":0.5,\"temperature\":" + h + ",\"wind_direction\":\"NW\",\"wind_speed\":4}");
        }
        return envelope(rows);
    }

    /** Sets metric units and the 24 h (4) or 12 h (3) clock. */
    public static void setUnits(Context context, int timeFormat) {
        se.jalrerex.climendo.helper.PreferenceStore store = new se.jalrerex.climendo.helper.PreferenceStore(context);
        store.setTemperatureUnit(1);
        store.setWindSpeedUnit(5);
        store.setPrecipitationUnit(9);
        store.setTimeFormat(timeFormat);
    }

    /** Starts the main screen for Stockholm (forecast answered), with GPS off, and selects the given tab. */
    public org.robolectric.android.controller.ActivityController<MainActivity> startMain(int tab) throws Exception {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        setGpsRequired(app, false);
        saveCurrentCity(app, 2673730, "Stockholm");
        bodies.put("/api/v5/forecasts/", forecasts(new LocalDate().plusDays(1), 1));
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        android.support.design.widget.TabLayout tabs = controller.get().findViewById(se.jalrerex.climendo_basic.R.id.footer_tab);
        tabs.getTabAt(tab).select();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        return controller;
    }

    /** The historical answer: the status and, when CREATED, two years (the second without temperature). */
    public static String historical(String status) {
        return envelope(java.util.Collections.singletonList("{\"city\":2673730,\"results\":{\"status\":\"" + status
                + "\",\"data\":[{\"date_time\":\"2025-12-16T14:00:00\",\"forecast\":\"3\",\"temperature\":5,"
                + "\"wind_direction\":\"NW\",\"wind_speed\":3},{\"date_time\":\"2024-12-16T14:00:00\",\"forecast\":\"1\","
                + "\"wind_direction\":\"S\",\"wind_speed\":7}]}}"));
    }

    /** The accuracy answer: temperature 81 % / 64 %, wind speed 72 % / 55 %. */
    public static String accuracy(String status) {
        String entry = "[{\"1-day forecast\":{\"percent\":%d,\"providers\":[\"Yr\",\"SMHI\"]},"
                + "\"5-day forecast\":{\"percent\":%d,\"providers\":[\"Yr\"]}}]";
        return envelope(java.util.Collections.singletonList("{\"city\":2673730,\"results\":{\"status\":\"" + status
                + "\",\"start_date\":\"2026-11-01\",\"end_date\":\"2026-11-30\",\"temperature\":"
                + String.format(entry, 81, 64) + ",\"wind_speed\":" + String.format(entry, 72, 55) + "}}"));
    }

    /** The messages of the dialogs on screen. */
    public static List<String> dialogMessages() {
        List<String> messages = new ArrayList<>();
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            android.widget.TextView message = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && message != null) {
                messages.add(message.getText().toString());
            }
        }
        return messages;
    }

    public long count(String path) {
        return requests.stream().filter(r -> r.getPath().startsWith(path)).count();
    }

    /** Starts the main screen and waits until the forecast list shows its first rows. */
    public static MainActivity startMain() throws Exception {
        MainActivity main = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        android.support.v7.widget.RecyclerView periods = main.findViewById(se.jalrerex.climendo_basic.R.id.period_forecast);
        waitLong(() -> periods.getChildCount() > 0);
        return main;
    }

    /** Taps the main screen's menu button and starts the menu screen it asks for (request 1004). */
    public static se.jalrerex.climendo.controller.MenuActivity openMenu(MainActivity main) throws Exception {
        android.view.ViewGroup toolbar = main.findViewById(se.jalrerex.climendo_basic.R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                toolbar.getChildAt(i).performClick(); // the navigation (menu) button
            }
        }
        se.jalrerex.climendo.controller.MenuActivity menu =
                startRequested(main, 1004, se.jalrerex.climendo.controller.MenuActivity.class);
        android.support.v7.widget.RecyclerView list = menu.findViewById(se.jalrerex.climendo_basic.R.id.menu_main_rv);
        waitLong(() -> list.getChildCount() > 2);
        return menu;
    }

    private static final java.util.Map<android.app.Activity, android.content.Intent> requested = new java.util.WeakHashMap<>();

    /** Starts the screen the caller last asked for with startActivityForResult under requestCode. */
    public static <T extends android.app.Activity> T startRequested(android.app.Activity caller, int requestCode,
            Class<T> type) {
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        org.junit.Assert.assertEquals(requestCode, request.requestCode);
        requested.put(caller, request.intent);
        return org.robolectric.Robolectric.buildActivity(type, request.intent).setup().get();
    }

    /** Hands the finished screen's result back to the caller that started it. */
    public static void returnResult(android.app.Activity caller, android.app.Activity finished) throws Exception {
        org.robolectric.shadows.ShadowActivity shadow = shadowOf(finished);
        shadowOf(caller).receiveResult(requested.get(caller), shadow.getResultCode(), shadow.getResultIntent());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /** Like waitFor, with a longer limit for machines under load. */
    public static void waitLong(Callable<Boolean> condition) throws Exception {
        for (int i = 0; ; i++) {
            try {
                waitFor(condition);
                return;
            } catch (AssertionError e) {
                if (i == 5) {
                    throw e;
                }
            }
        }
    }
}
