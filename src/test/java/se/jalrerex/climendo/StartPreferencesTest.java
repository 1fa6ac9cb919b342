/*
 * Drives the app's start by calling onCreate again on the Robolectric application, then reads the
 * outcome through WeatherViews. One test puts two values in Hawk and expects a start to remove
 * them and report the prompt as dismissed, with a later start changing nothing. The other flips
 * the owned flag between starts and waits for shouldShowPrompt to follow it, unless the prompt was
 * dismissed.
 */
package se.jalrerex.climendo;

import com.orhanobut.hawk.Hawk;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import se.jalrerex.climendo.helper.WeatherViews;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the app start does with stored preferences: the old Hawk values and the restored purchases. */
@RunWith(RobolectricTestRunner.class)
public class StartPreferencesTest {

    /**
     * Both keys are used as they stand; the tests only need them present in Hawk before a start
     * and gone after.
     */
    private static final String DISMISSED = "RDYYrJXtMiCwQFxoKlwC";
    private static final String SHOWING = "iEKttvRzyfXyEYqUqTYa";

    private final ClimendoApplication app = (ClimendoApplication) RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Puts the owned flag for "sku" back to false after each test, so a true set by one test
        // does not reach the next.
        com.github.lukaspili.reactivebilling.c_2.setOwned("sku", false);
    }

    @Test
    public void hawkValuesMoveToEncryptedPreferencesAndLeaveHawk() {
        Hawk.put(DISMISSED, true);
        Hawk.put(SHOWING, true);

        // onCreate on the already created application runs the start logic once more.
        app.onCreate();
        assertFalse(Hawk.contains(DISMISSED));
        assertFalse(Hawk.contains(SHOWING));
        assertTrue(WeatherViews.isPromptDismissed(app));

        // The next start finds nothing in Hawk and leaves the preferences as they are.
        app.onCreate();
        assertTrue(WeatherViews.isPromptDismissed(app));
        assertFalse(WeatherViews.shouldShowPrompt(app));
    }

    @Test
    public void restoredPurchasesKeepPromptOnWhenNothingOwnedUnlessDismissed() throws Exception {
        app.onCreate();
        // Turned off here so that the later true can only come from the start's own answer.
        WeatherViews.disablePrompt(); // before the billing answer reaches the main thread
        TestApi.waitFor(() -> WeatherViews.shouldShowPrompt(app));

        com.github.lukaspili.reactivebilling.c_2.setOwned("sku", true);
        app.onCreate();
        TestApi.waitFor(() -> !WeatherViews.shouldShowPrompt(app));

        com.github.lukaspili.reactivebilling.c_2.setOwned("sku", false);
        WeatherViews.dismissPrompt();
        app.onCreate();
        // No state change is expected here, so there is nothing to wait for; the looper runs for a
        // second and the prompt must still be off, dismissal winning over nothing owned.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(WeatherViews.shouldShowPrompt(app));
    }
}
