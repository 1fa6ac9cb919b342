/*
 * Drives the app start under Robolectric. The first test turns the GPS requirement off, saves
 * Stockholm as the current city and serves a forecast; after its delay the splash screen must
 * start MainActivity and finish itself, and MainActivity, built from the splash screen's intent,
 * must request Stockholm's forecast and show it. The second test closes the splash screen before
 * its delay and checks that nothing is started. Each test gets a fresh TestApi: a map of response
 * bodies by path, plus a list of the requests it received.
 */
package se.jalrerex.climendo;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import se.jalrerex.climendo.helper.PreferenceStore;
import se.jalrerex.climendo_basic.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class AppStartTest {

    /**
     * A new instance per test, created in setUp.
     */
    private TestApi api;

    @Before
    public void setUp() throws Exception {
        api = new TestApi();
    }

    @After
    public void tearDown() throws Exception {
        // Runs as @After, so the TestApi is shut down even when a test's assertions fail.
        api.shutdown();
    }

    @Test
    public void launchWithoutGpsShowsSplashThenForecastOfCurrentCity() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestApi.setGpsRequired(app, false);
        new PreferenceStore(app).setTemperatureUnit(1); // Celsius
        TestApi.saveCurrentCity(app, 2673730, "Stockholm");
        LocalDate tomorrow = new LocalDate().plusDays(1);
        // The expected counts come from this body: three items in the day list, and temperatures
        // 0, 1 and 2 in the first three period rows.
        api.bodies.put("/api/v5/forecasts/", TestApi.forecasts(tomorrow, 3));

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNotNull(splash.findViewById(R.id.filling_up_bar));

        // Three seconds of looper time pass the splash delay, so the start of MainActivity it
        // posted runs here.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // MainActivity is built from the intent the splash screen sent, so it gets that intent's
        // extras.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        final MainActivity main = controller.get();
        final RecyclerView days = main.findViewById(R.id.quick_glimpse);
        final RecyclerView periods = main.findViewById(R.id.period_forecast);
        // waitFor polls until the answer is bound: three days and at least three period rows laid
        // out.
        TestApi.waitFor(() -> days.getAdapter().getItemCount() == 3 && periods.getChildCount() >= 3);

        // The forecast request must carry the saved city id as its location parameter.
        assertTrue(api.requests.stream().anyMatch(r -> r.getPath().startsWith("/api/v5/forecasts/")
                && r.getPath().contains("location=2673730")));
        // The first rows on screen are tomorrow's periods 0 to 2, temperatures 0 to 2.
        for (int p = 0; p < 3; p++) {
            View row = periods.getLayoutManager().findViewByPosition(p);
            TextView temperature = row.findViewById(R.id.temperature_label);
            // With unit 1, temperature p shows as text starting "p°", for example "1°" in row 1.
            assertTrue(temperature.getText().toString().startsWith(p + "°"));
        }
    }

    @Test
    public void splashClosedBeforeItsDelayStartsNothing() {
        Application app = RuntimeEnvironment.getApplication();
        TestApi.setGpsRequired(app, false);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // Back is pressed and the activity runs through to destroy before its delay ends; idling
        // past the delay afterwards must find no started activity.
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
