/*
 * Tests finding the device's place by GPS from the search screen and at launch from the splash
 * screen. Robolectric's location manager holds the GPS fix and provider state, and the test API
 * answers the locate, forecast and search paths. Each case grants or denies the location
 * permission, turns GPS on or off, sets the Play Services status or comes back from the settings
 * screen, then checks the activity that starts next, the saved current city, the GPS-required flag
 * or the could-not-find-location dialog. The Play Services status is reset after each test, since
 * it is set by static call.
 */
package se.jalrerex.climendo;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

import se.jalrerex.climendo.controller.SearchActivity;
import se.jalrerex.climendo.helper.PreferenceStore;
import se.jalrerex.climendo.helper.WeatherRepository;
import se.jalrerex.climendo_basic.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GpsLocationTest {

    /**
     * Passed with DENIED or an empty array to onRequestPermissionsResult to play back the user's
     * answer to the permission request.
     */
    private static final String[] FINE = {Manifest.permission.ACCESS_FINE_LOCATION};
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED};

    private TestApi api;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowLocationManager locations =
            shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE));

    @Before
    public void setUp() throws Exception {
        api = new TestApi();
        // The locate path answers with one place, Uppsala with id 2666199, at a distance of 1200.
        api.bodies.put("/api/v5/locate/", TestApi.envelope(Collections.singletonList(
                "{\"distance\":1200,\"name\":\"Uppsala\",\"location_id\":2666199}")));
        api.bodies.put("/api/v5/forecasts/", TestApi.forecasts(new LocalDate().plusDays(1), 2));
        api.bodies.put("/api/v5/search/", TestApi.envelope(Collections.singletonList(
                CitySearchTest.city("/sweden/goteborg-2711537", 711537, "Goteborg", ""))));
        // With the network provider off, only the GPS provider state set in each case matters.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    }

    @After
    public void tearDown() throws Exception {
        GoogleApiAvailability.setStatus(ConnectionResult.SUCCESS);
        api.shutdown();
    }

    /** The device has a GPS fix at Uppsala and the app may read it. */
    private void deviceAtUppsala() {
        // Granting the permission comes first, so the app may read the fix set below.
        shadowOf(app).grantPermissions(FINE);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.86);
        fix.setLongitude(17.64);
        // The fix is stamped with the current time.
        fix.setTime(System.currentTimeMillis());
        // Set as the last known location, so the app can read it without waiting for an update.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    private static void clickMyLocation(SearchActivity search) throws Exception {
        RecyclerView list = search.findViewById(R.id.search_suggestions);
        // The first suggestion row holds the my-location button, so the list must have laid out at
        // least one row.
        TestApi.waitFor(() -> list.getChildCount() > 0);
        list.getLayoutManager().findViewByPosition(0).findViewById(R.id.search_my_location).performClick();
        // Lets the looper run the work the click posts before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** The "could not find location" dialog is showing; it is dismissed for the next case. */
    private static void assertLocationError() throws Exception {
        TestApi.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.could_not_find_location_msg),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Dismissing matters: the next wait would otherwise see this dialog still showing and pass
        // at once.
        dialog.dismiss();
    }

    /** The location settings screen the activity opened (request 9000), past earlier requests. */
    private static ShadowActivity.IntentForResult settingsScreen(Activity activity) throws Exception {
        // A one-element array, so the lambda can store the intent it took from the queue.
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // Each poll removes one started intent; intents with other request codes are dropped until
        // the one with request code 9000 appears.
        TestApi.waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null
                && started[0].requestCode == 9000);
        return started[0];
    }

    private static MainActivity startMainWith(Intent intent, String title) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        TextView titleView = main.findViewById(R.id.toolbar_title);
        // The title is set after start, so it is waited for rather than read at once.
        TestApi.waitFor(() -> title.equals(titleView.getText().toString()));
        return main;
    }

    @Test
    public void myLocationMakesNearestCityCurrentAndMainScreenShowsIt() throws Exception {
        TestApi.saveCurrentCity(app, 2673730, "Stockholm");
        // GPS is not required at the start, so the check below shows that choosing my location
        // turns it on.
        TestApi.setGpsRequired(app, false);
        deviceAtUppsala();
        MainActivity main = startMainWith(new Intent(app, MainActivity.class), "Stockholm");
        main.findViewById(R.id.toolbar_title).performClick();
        // Clicking the title opens the search screen for a result; its intent builds the search
        // activity.
        ShadowActivity.IntentForResult forResult = shadowOf(main).getNextStartedActivityForResult();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, forResult.intent).setup().get();

        clickMyLocation(search);
        TestApi.waitFor(search::isFinishing);
        assertTrue(api.requests.stream().anyMatch(r -> r.getPath().startsWith("/api/v5/locate/")
                && r.getPath().contains("lon=17.64&lat=59.86")));
        assertEquals(2666199, new WeatherRepository(app).getCurrent().getCityId());
        assertTrue(new PreferenceStore(app).isGpsRequired());
        // The search activity's result code is handed back to the main screen by hand, as
        // Robolectric does not link the two activities.
        shadowOf(main).receiveResult(forResult.intent, shadowOf(search).getResultCode(), null);
        TextView title = main.findViewById(R.id.toolbar_title);
        // The main screen must show the new city and fetch forecasts for its id.
        TestApi.waitFor(() -> "Uppsala".equals(title.getText().toString()) && api.requests.stream()
                .anyMatch(r -> r.getPath().contains("location=2666199")));
    }

    @Test
    public void deniedPermissionNoFixUnknownPlaceOrLocationOffShowCouldNotFindLocation() throws Exception {
        // No permission is granted here, so the first click must ask for it with request code
        // 9002.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        clickMyLocation(search);
        assertEquals(9002, shadowOf(search).getLastRequestedPermission().requestCode);
        search.onRequestPermissionsResult(9002, FINE, DENIED);
        assertLocationError();

        // No fix arrives: the lookup times out after 30 s.
        shadowOf(app).grantPermissions(FINE);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        clickMyLocation(search);
        // 31 s of looper time passes the 30 s limit without any fix arriving.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertLocationError();

        // A fix, but the locate API knows no place there.
        deviceAtUppsala();
        // Without a body for the locate path the lookup fails even though a fix is there.
        api.bodies.remove("/api/v5/locate/");
        clickMyLocation(search);
        assertLocationError();

        // Location is off and the user leaves the location settings without turning it on.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        clickMyLocation(search);
        ShadowActivity.IntentForResult settings = settingsScreen(search);
        shadowOf(search).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertLocationError();
        // The search screen stays open after each failure, so the user can still pick a city by
        // hand.
        assertFalse(search.isFinishing());
    }

    @Test
    public void launchWithGpsLocatesDeviceAndOpensMainScreenWithNearestCity() throws Exception {
        // A granted permission and a fix before launch take the splash screen to the main screen
        // without asking anything.
        deviceAtUppsala();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Three seconds of looper time let the splash screen run its delay before it moves on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        TestApi.waitFor(splash::isFinishing);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        startMainWith(next, "Uppsala");
        // The forecast request for Uppsala's id shows that the located city became the current
        // one.
        assertTrue(api.requests.stream().anyMatch(r -> r.getPath().contains("location=2666199")));
    }

    @Test
    public void launchWithGpsDeniedOpensSearchWithErrorAndStopsRequiringGps() throws Exception {
        // No permission is granted, so the splash screen asks for it.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(9002, shadowOf(splash).getLastRequestedPermission().requestCode);
        splash.onRequestPermissionsResult(9002, FINE, DENIED);

        // A denial turns GPS-required off, so later launches do not ask again.
        assertFalse(new PreferenceStore(app).isGpsRequired());
        Intent next = shadowOf(app).getNextStartedActivity();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, next).setup().get();
        assertLocationError();
        // Choosing a city here starts the main screen.
        CitySearchTest.typeInSearch(search, "Go");
        ((android.view.View) CitySearchTest.rowText(search, 1, R.id.city_name).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(search.isFinishing());
        startMainWith(shadowOf(app).getNextStartedActivity(), "Goteborg");
    }

    @Test
    public void permissionPlayServicesAndLocationSettingsBranchesOfLaunch() throws Exception {
        // A denial when GPS is no longer required opens the main screen with the last city.
        TestApi.setGpsRequired(app, false);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Earlier started activities are cleared, so only those started by the answer below are
        // checked.
        shadowOf(app).clearNextStartedActivities();
        // An empty result array counts as a denial too.
        splash.onRequestPermissionsResult(9002, FINE, new int[0]);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Exactly one activity is started for the denial.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Location is off: the settings screen opens; coming back without turning it on leads to
        // the search screen, turning it on to the main screen with the located city.
        TestApi.setGpsRequired(app, true);
        shadowOf(app).grantPermissions(FINE);
        // Two launches, one per settings result; GPS is turned off before each so the splash
        // screen opens the settings screen.
        for (int result : new int[]{Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
            SplashActivity next = Robolectric.buildActivity(SplashActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            ShadowActivity.IntentForResult settings = settingsScreen(next);
            // The fix is set before coming back, so the RESULT_OK launch finds Uppsala.
            deviceAtUppsala();
            shadowOf(next).receiveResult(settings.intent, result, null);
            TestApi.waitFor(next::isFinishing);
            assertEquals(result == Activity.RESULT_OK ? MainActivity.class.getName() : SearchActivity.class.getName(),
                    shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
        // The RESULT_OK launch saved Uppsala as the current city.
        assertEquals(2666199, new WeatherRepository(app).getCurrent().getCityId());
    }

    @Test
    public void playServicesCheckRetriesOffersResolutionOrStops() throws Exception {
        // The activity is built first; each Play Services status is then set before
        // checkGooglePlayServices is called by hand.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Missing services: a dialog offers to install them; cancelling it closes the app.
        GoogleApiAvailability.setStatus(1);
        splash.checkGooglePlayServices();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.cancel();
        // Lets the looper deliver the cancel before the finishing state is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        assertTrue(splash.isFinishing());

        // An error the user cannot resolve only shows a toast; no location check follows.
        SplashActivity other = Robolectric.buildActivity(SplashActivity.class).setup().get();
        GoogleApiAvailability.setStatus(16);
        other.checkGooglePlayServices();
        assertEquals("UNKNOWN_ERROR_CODE(16)", ShadowToast.getTextOfLatestToast());
        // The location lookup is never set up when the check fails.
        assertNull(other.locationObservable);

        // Coming back from the resolution without success checks again; now it succeeds.
        GoogleApiAvailability.setStatus(ConnectionResult.SUCCESS);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // 9001 is taken as the resolution request; a cancelled result still makes the activity
        // check again.
        other.onActivityResult(9001, Activity.RESULT_CANCELED, null);
        assertTrue(other.locationObservable != null);
        TestApi.waitFor(other::isFinishing); // without the permission it ends on the search screen
    }
}
