/*
 * Checks two screens built directly with Robolectric: the rating prompt shows on the fifth start
 * of MainActivity and on no earlier start, and MyActivity shows its test layout with a snackbar.
 * The rating test resets AppRate's static singleton and runs a TestApi server so the main screen
 * can load. Each launch goes through setup and is destroyed before the next one.
 */
package se.jalrerex.climendo;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

import hotchemi.android.rate.AppRate;
import se.jalrerex.climendo_basic.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rating prompt of the main screen and the test screen MyActivity. */
@RunWith(RobolectricTestRunner.class)
public class SmallScreensTest {

    @Test
    public void ratingPromptShowsOnFifthLaunchOfMainScreen() throws Exception {
        // AppRate keeps its instance, with the context of its first call, for the whole JVM.
        Field singleton = AppRate.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        // Clearing the static field makes AppRate build a new instance with this test's context.
        singleton.set(null, null);
        TestApi api = new TestApi();
        try {
            // With GPS not required and a city saved, each launch has a place to load.
            TestApi.setGpsRequired(RuntimeEnvironment.getApplication(), false);
            TestApi.saveCurrentCity(RuntimeEnvironment.getApplication(), 2673730, "Stockholm");
            String message = RuntimeEnvironment.getApplication().getString(R.string.rate_dialog_message);
            for (int launch = 1; launch <= 5; launch++) {
                ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
                shadowOf(Looper.getMainLooper()).idle();
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                // A dialog counts only if it is showing and carries the rate message, since the
                // latest dialog may be another one.
                boolean shown = dialog != null && dialog.isShowing()
                        && message.contentEquals(shadowOf(dialog).getMessage());
                // Shown must be true on launch 5 and false on launches 1 to 4.
                assertEquals("launch " + launch, launch == 5, shown);
                // Destroyed each time so the next buildActivity counts as a new launch.
                main.pause().stop().destroy();
            }
        } finally {
            api.shutdown();
        }
    }

    @Test
    public void myActivityShowsTestLayoutWithSnackbar() {
        org.robolectric.android.controller.ActivityController<MyActivity> controller =
                Robolectric.buildActivity(MyActivity.class).setup();
        MyActivity activity = controller.get();
        // Idling lets the snackbar's show run before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup layout = activity.findViewById(R.id.test_layout);
        TextView text = layout.findViewById(R.id.snackbar_text);
        assertEquals("shit", text.getText().toString());
        assertTrue(text.isShown());
        // The snackbar manager is process-wide: leaving, the activity takes its endless snackbar
        // along, so later tests' snackbars can show.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
