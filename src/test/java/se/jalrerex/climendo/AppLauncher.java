package se.jalrerex.climendo;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import se.jalrerex.climendo_basic.R;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its host would: runs the launcher activity (SplashActivity), grants the
 * location permission when the app asks, serves the device location (setting climendo.location,
 * "latitude,longitude", by default central Stockholm), and once MainActivity shows, saves a
 * screenshot to target/climendo-main.png and writes the city and the forecast rows on screen to
 * target/climendo-main.txt. The app's API server is the setting climendo.api.url (see README);
 * stubs/start-app.sh starts the stand-in server and runs this class (-Dtest=AppLauncher). It is
 * not a test: its name matches none of surefire's test patterns, so `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // Frames only as the clock moves, so the endless progress animations do not stall the looper.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        Application app = RuntimeEnvironment.getApplication();

        String[] at = System.getProperty("climendo.location", "59.3326,18.0649").split(",");
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(Double.parseDouble(at[0].trim()));
        location.setLongitude(Double.parseDouble(at[1].trim()));
        location.setTime(System.currentTimeMillis());
        ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        gps.simulateLocation(location);

        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        until(() -> shadowOf(app).peekNextStartedActivity() != null);
        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        if (asked != null) {
            shadowOf(app).getNextStartedActivity(); // the system's permission dialog
            shadowOf(app).grantPermissions(asked.requestedPermissions);
            int[] granted = new int[asked.requestedPermissions.length]; // all PERMISSION_GRANTED (0)
            splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        }
        until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next.getComponent() == null || !MainActivity.class.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("the app opened " + next + ", not MainActivity");
        }

        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        RecyclerView periods = main.findViewById(R.id.period_forecast);
        until(() -> periods.getAdapter() != null && periods.getAdapter().getItemCount() > 0 && periods.getChildCount() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        until(() -> !periods.hasPendingAdapterUpdates()); // laid out since the last answer

        View decor = main.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        try (FileOutputStream png = new FileOutputStream("target/climendo-main.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        try (PrintWriter out = new PrintWriter("target/climendo-main.txt", "UTF-8")) {
            out.println("City: " + ((TextView) main.findViewById(R.id.toolbar_title)).getText());
            // The day headers are drawn by the list's sticky-header decoration, from the adapter.
            StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> days = (StickyRecyclerHeadersAdapter) periods.getAdapter();
            long day = Long.MIN_VALUE;
            for (int i = 0; i < periods.getChildCount(); i++) {
                int position = periods.getChildAdapterPosition(periods.getChildAt(i));
                if (days.getHeaderId(position) != day) {
                    day = days.getHeaderId(position);
                    RecyclerView.ViewHolder header = days.onCreateHeaderViewHolder(periods);
                    days.onBindHeaderViewHolder(header, position);
                    out.println(String.join(" ", texts(header.itemView, new ArrayList<>())));
                }
                List<String> row = texts(periods.getChildAt(i), new ArrayList<>());
                if (!row.isEmpty()) {
                    out.println("  " + String.join(" | ", row));
                }
            }
            out.println("Screenshot: " + new File("target/climendo-main.png").getAbsolutePath());
        }
    }

    /** The texts of the visible text views in the view, in layout order. */
    private static List<String> texts(View view, List<String> texts) {
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView && ((TextView) view).length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view.getVisibility() == View.VISIBLE && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
        return texts;
    }

    /** Runs the main looper in 16 ms steps, letting the io threads work, until the condition holds. */
    private static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not get there in 60 s");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(10);
        }
    }
}
