/*
 * Checks that Timber warnings and RxJava errors with no error handler reach the recording
 * Crashlytics class, and that the app's CrashlyticsTree forwards only warnings and errors.
 * Crashlytics.loggedExceptions and keys are static and shared by all tests, so setUp clears the
 * exception list before each one.
 */
package se.jalrerex.climendo;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import timber.log.Timber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Logging through Timber to the crash reports, and RxJava errors no subscriber takes. */
@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

    /**
     * The Robolectric application is the app's own class, which the inner tree needs as its outer
     * instance.
     */
    private final ClimendoApplication app = (ClimendoApplication) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Crashlytics.loggedExceptions.clear();
    }

    @Test
    public void warningsAndUnhandledRxErrorsReachCrashReports() {
        Timber.w("low on %s", "space");
        IllegalStateException boom = new IllegalStateException("boom");
        // Subscribed without an error callback, so the error goes to the global handler; the
        // assertion below expects it wrapped, with boom as its cause.
        io.reactivex.Observable.error(boom).subscribe();

        assertTrue(Crashlytics.loggedExceptions.stream().anyMatch(t -> "low on space".equals(t.getMessage())));
        assertTrue(Crashlytics.loggedExceptions.stream().anyMatch(t -> t.getCause() == boom));
    }

    @Test
    public void treeReportsOnlyWarningsAndErrorsWithStackTrace() {
        // CrashlyticsTree is an inner class, so it is created through the app instance.
        ClimendoApplication.CrashlyticsTree tree = app.new CrashlyticsTree();
        tree.v("verbose");
        tree.d("debug");
        tree.i("info");
        assertTrue(Crashlytics.loggedExceptions.isEmpty());

        tree.w("warning");
        // A warning with no throwable is logged as an exception built from the message, and it
        // carries a stack trace.
        Throwable warning = Crashlytics.loggedExceptions.get(0);
        assertEquals("warning", warning.getMessage());
        assertTrue(warning.getStackTrace().length > 0);
        assertEquals(Log.WARN, Crashlytics.keys.get("priority"));

        Exception cause = new Exception("cause");
        tree.e(cause, "error");
        assertEquals(2, Crashlytics.loggedExceptions.size());
        // When a throwable is given, that same object is logged, with no wrapper.
        assertSame(cause, Crashlytics.loggedExceptions.get(1));
        assertEquals(Log.ERROR, Crashlytics.keys.get("priority"));
    }
}
