/*
 * Checks the in-app messages fetched from a static JSON file when the main screen starts: which
 * ones pass the version rules, and that a shown message does not come back on the next start.
 * serve puts the JSON body. shownMessages starts the main screen through ForecastTabTest's helpers
 * and waits for the static request and the expected dialogs. It then clears the recorded requests,
 * so its next call waits for a fresh fetch.
 */
package se.jalrerex.climendo;

import android.app.Application;

import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    private TestApi api;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        api = new TestApi();
        TestApi.saveCurrentCity(app, 2673730, "Stockholm");
        api.bodies.put("/api/v5/forecasts/", TestApi.forecasts(new LocalDate().plusDays(1), 2));
    }

    @After
    public void tearDown() throws Exception {
        api.shutdown();
    }

    /** Serves the messages, given as version and text pairs, each with its own date. */
    private void serve(String... versionsAndTexts) {
        List<String> messages = new ArrayList<>();
        for (int i = 0; i < versionsAndTexts.length; i += 2) {
            // The day is i + 1, so each entry gets a different date.
            messages.add(String.format("{\"version\":\"%s\",\"message\":\"%s\",\"date\":\"2024-01-%02d\"}",
                    versionsAndTexts[i], versionsAndTexts[i + 1], i + 1));
        }
        api.bodies.put("/static/climendo-app-messaging.json", "{\"messages\":[" + String.join(",", messages) + "]}");
    }

    /** Starts the main screen and returns the texts of the (at least so many) dialogs it shows. */
    private List<String> shownMessages(int count) throws Exception {
        // Dialogs already shown are counted, so only those from this start are returned.
        int before = ShadowDialog.getShownDialogs().size();
        ForecastTabTest.startMain(app, 12);
        TestApi.waitFor(() -> api.requests.stream().anyMatch(r -> r.getPath().startsWith("/static/"))
                && ForecastTabTest.appDialogTexts(before).size() >= count);
        // The extra wait lets any further dialogs appear, so messages beyond the expected count
        // are caught too.
        Thread.sleep(300);
        TestApi.waitFor(() -> true);
        List<String> texts = ForecastTabTest.appDialogTexts(before);
        api.requests.clear();
        return texts;
    }

    @Test
    public void messageForAllVersionsShowsOnceUntilANewDateComes() throws Exception {
        serve("all", "Hello");
        assertEquals(Arrays.asList("Hello"), shownMessages(1));
        // The second start serves the same message with the same date, so nothing is shown.
        assertEquals(Arrays.asList(), shownMessages(0));
    }

    @Test
    public void versionRulesPickTheMessagesForThisFreeBuild() throws Exception {
        // This app is version 3.4.0, free build.
        serve(">3.3.0", "newer than 3.3", ">3.4.0", "newer than 3.4", "<3.5.0free", "older than 3.5, free",
                "<3.5.0paid", "older than 3.5, paid", "3.4.0", "exactly 3.4", "3.4.1", "exactly 3.4.1",
                "<3.4.0", "older than 3.4");
        // Kept: newer than 3.3.0, older than 3.5.0 free, and exactly 3.4.0. Dropped: newer than
        // 3.4.0, the paid rule, 3.4.1 and older than 3.4.0.
        assertEquals(Arrays.asList("newer than 3.3", "older than 3.5, free", "exactly 3.4"), shownMessages(3));
        assertEquals(Arrays.asList(), shownMessages(0));
    }
}
