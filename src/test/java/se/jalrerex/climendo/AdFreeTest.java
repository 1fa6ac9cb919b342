/*
 * Robolectric tests of ad removal, run against TestApi, which answers API paths with the bodies
 * stored in its map. setUp sets the temperature unit, saves the current city and stores forecasts
 * for three days from tomorrow, plus six hourly rows. One test unlocks through the friendly page's
 * JavaScript bridge and checks that the forecast and hourly lists lose rows. The others drive the
 * menu's sponsor row: price and buy button, a purchase attempt that changes nothing, an owned
 * purchase and its consume item, and a row bound late followed by restore.
 */
package se.jalrerex.climendo;

import android.app.Application;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.lukaspili.reactivebilling.c_2;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import se.jalrerex.climendo.controller.MenuActivity;
import se.jalrerex.climendo.controller.MenuContentViewActivity;
import se.jalrerex.climendo.helper.PreferenceStore;
import se.jalrerex.climendo.helper.WeatherViews;
import se.jalrerex.climendo_basic.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Ad removal: the friendly page's unlock button and the menu's sponsor row. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class AdFreeTest {

    private TestApi api;
    private Application app;

    @Before
    public void setUp() throws Exception {
        api = new TestApi();
        app = RuntimeEnvironment.getApplication();
        new PreferenceStore(app).setTemperatureUnit(1);
        TestApi.saveCurrentCity(app, 2673730, "Stockholm");
        api.bodies.put("/api/v5/forecasts/", TestApi.forecasts(new LocalDate().plusDays(1), 3));
        api.bodies.put("/api/v5/hourly_forecasts/", hourly(6));
    }

    @After
    public void tearDown() throws Exception {
        c_2.setOwned("remove_ads", false);
        api.shutdown();
    }

    @Test
    public void unlockOnTheFriendlyPageRemovesTheAdRowsOfForecastAndHourlyLists() throws Exception {
        MainActivity main = TestApi.startMain();
        TabLayout tabs = main.findViewById(R.id.footer_tab);
        tabs.getTabAt(1).select();
        RecyclerView.Adapter hourly = ((RecyclerView) main.findViewById(R.id.hourly_rv)).getAdapter();
        // Six hourly rows come from setUp, so the four extra items are the rows the unlock later
        // removes.
        TestApi.waitLong(() -> hourly.getItemCount() == 10);
        // Each tab switch gives the tab a new view.
        tabs.getTabAt(0).select();
        // Looked up after the switch because the tab's previous view is gone.
        RecyclerView periods = main.findViewById(R.id.period_forecast);
        assertEquals(16, periods.getAdapter().getItemCount());
        // Before the unlock, a row of view type 4 is on screen in the period list.
        TestApi.waitLong(() -> showsType(periods, 4));

        MenuActivity menu = TestApi.openMenu(main);
        MenuContentViewActivity friendly = MenuScreenTest.openRow(menu, 8);
        WebView web = friendly.findViewById(R.id.webView);
        // Fetches the object the page registered under the name "Collaboration", as the page's
        // script would reach it.
        Object page = shadowOf(web).getJavascriptInterface("Collaboration");
        // The page's script calls in on the WebView's bridge thread.
        java.util.concurrent.FutureTask<Object> bridge = new java.util.concurrent.FutureTask<>(
                () -> page.getClass().getMethod("buttonClicked", String.class).invoke(page, "unlock"));
        new Thread(bridge).start();
        // get() blocks until the call on the other thread returns and rethrows anything that call
        // threw.
        bridge.get();
        TestApi.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.app_is_ad_free_now), dialog.getContentView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // Confirming the dialog is what turns the ad prompt off.
        TestApi.waitLong(() -> !WeatherViews.shouldShowPrompt(app));

        friendly.onBackPressed();
        TestApi.returnResult(menu, friendly);
        // Example: the period list drops from 16 to 12 items and the hourly list from 10 to 6.
        TestApi.waitLong(() -> periods.getAdapter().getItemCount() == 12 && hourly.getItemCount() == 6);
        // The child count check makes sure rows are laid out; otherwise an empty list would pass
        // the absence checks trivially.
        TestApi.waitLong(() -> periods.getChildCount() > 4 && !showsType(periods, 4) && !showsType(periods, 5));
        tabs.getTabAt(1).select();
        RecyclerView hours = main.findViewById(R.id.hourly_rv);
        // The hourly list is looked up again after the tab switch; view types 3 and 4 must be gone
        // from it.
        TestApi.waitLong(() -> hours.getChildCount() > 4 && !showsType(hours, 3) && !showsType(hours, 4));
    }

    @Test
    public void sponsorRowOffersTheProductUnpaidAndAPurchaseAttemptCompletesNothing() throws Exception {
        MainActivity main = TestApi.startMain();
        // Turning the prompt off first means the wait below proves that the menu itself turned it
        // back on.
        WeatherViews.disablePrompt();
        // Nothing owned: the menu turns the ads (back) on and offers the product.
        MenuActivity menu = TestApi.openMenu(main);
        MenuScreenTest.row(menu, 9).performClick();
        TestApi.waitLong(() -> "$0.99".equals(price(menu)) && buy(menu).getVisibility() == View.VISIBLE
                && WeatherViews.shouldShowPrompt(app));

        buy(menu).performClick();
        // Runs 25 rounds of 16 ms main-looper time plus 20 ms real sleep, about 400 ms and 500 ms,
        // so any purchase callback has a chance to run before the checks.
        for (int i = 0; i < 25; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            Thread.sleep(20);
        }
        assertTrue(WeatherViews.shouldShowPrompt(app));
        assertEquals("$0.99", price(menu));
        // No result was set, so the main screen gets nothing back from the menu.
        assertNull(shadowOf(menu).getResultIntent());
    }

    @Test
    public void anOwnedPurchaseTurnsAdsOffAndTheConsumeItemTurnsThemBackOn() throws Exception {
        c_2.setOwned("remove_ads", true);
        MenuActivity menu = TestApi.openMenu(TestApi.startMain());
        MenuScreenTest.row(menu, 9).performClick();
        // When the product is owned, the price still shows but the buy button turns INVISIBLE.
        TestApi.waitLong(() -> !WeatherViews.shouldShowPrompt(app) && "$0.99".equals(price(menu))
                && buy(menu).getVisibility() == View.INVISIBLE);

        MenuScreenTest.menuAction(menu, R.id.menu_consume);
        TestApi.waitLong(() -> shadowOf(menu).getResultIntent() != null && buy(menu).getVisibility() == View.VISIBLE);
        assertTrue(WeatherViews.shouldShowPrompt(app));
        // The result the menu hands back carries intent_remove_ads as true, alongside the prompt
        // being on again.
        assertTrue(shadowOf(menu).getResultIntent().getBooleanExtra("intent_remove_ads", false));
    }

    @Test
    @Config(qualifiers = "h470dp")
    public void aSponsorRowBoundAfterTheBillingAnswerShowsItAndRestoreFindsAnOwnedPurchase() throws Exception {
        MainActivity main = TestApi.startMain();
        WeatherViews.disablePrompt();
        MenuActivity menu = TestApi.openMenu(main);
        TestApi.waitLong(() -> WeatherViews.shouldShowPrompt(app));
        RecyclerView list = menu.findViewById(R.id.menu_main_rv);
        // With the shorter h470dp screen, row 9 has no view holder yet, so it is bound only after
        // the billing answer has arrived.
        assertNull(list.findViewHolderForLayoutPosition(9));
        MenuScreenTest.row(menu, 9).performClick();
        assertEquals("$0.99", price(menu));
        assertEquals(View.VISIBLE, buy(menu).getVisibility());

        c_2.setOwned("remove_ads", true);
        // Marking the product owned before tapping restore lets restore find it.
        MenuScreenTest.row(menu, 9).findViewById(R.id.iap_restore).performClick();
        TestApi.waitLong(() -> !WeatherViews.shouldShowPrompt(app));
    }

    private static String price(MenuActivity menu) throws Exception {
        return ((TextView) MenuScreenTest.row(menu, 9).findViewById(R.id.iap_price)).getText().toString();
    }

    private static View buy(MenuActivity menu) throws Exception {
        return MenuScreenTest.row(menu, 9).findViewById(R.id.iap_buy);
    }

    /** Whether a row of the given view type is on screen. */
    static boolean showsType(RecyclerView list, int type) {
        // Only rows currently on screen are checked, not every item in the adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildViewHolder(list.getChildAt(i)).getItemViewType() == type) {
                return true;
            }
        }
        return false;
    }

    /** Hourly rows for the next hours, in the API's envelope. */
    static String hourly(int hours) {
        List<String> rows = new ArrayList<>();
        // Starts from the current hour with minutes, seconds and millis cut to zero.
        LocalDateTime hour = new LocalDateTime().withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0);
        for (int h = 1; h <= hours; h++) {
            // Example: at 14:37 with hours = 2, the rows are 15:00 and 16:00, with temperatures 1
            // and 2.
            rows.add("{\"date_time\":\"" + hour.plusHours(h).toString("yyyy-MM-dd HH:mm:ss") + "\",\"forecast\":\"1\","
                    + "\"precipitation\":0.5,\"probability\":3,\"temperature\":" + h + ",\"wind_direction\":\"NW\","
                    + "\"wind_speed\":4}");
        }
        return TestApi.envelope(rows);
    }
}
