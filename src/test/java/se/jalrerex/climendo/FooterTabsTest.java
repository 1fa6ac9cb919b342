/*
 * Checks the footer tab bar of the main screen: each tab shows its own fragment, with that
 * fragment's toolbar set as the action bar and its own menu. A shared helper finds a fragment by
 * tag, checks that it is attached, and waits until its toolbar and menu are in place. One test
 * walks through the tabs in order and checks that each fragment is made only once and reused
 * later. It then saves and recreates the activity and checks that the selected tab and the
 * detached fragments come back.
 */
package se.jalrerex.climendo;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import se.jalrerex.climendo_basic.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FooterTabsTest {

    /**
     * Made fresh for each test and shut down in tearDown, so counts of requests start from zero in
     * every test.
     */
    private TestApi api;

    @Before
    public void setUp() throws Exception {
        api = new TestApi();
    }

    @After
    public void tearDown() throws Exception {
        api.shutdown();
    }

    /** The shown fragment of the tab, with its own toolbar as the action bar, and that toolbar's menu. */
    private static Menu shown(MainActivity main, String tag) throws Exception {
        Fragment fragment = main.getSupportFragmentManager().findFragmentByTag(tag);
        // A detached fragment keeps its tag in the manager, so finding the tag alone does not
        // prove that the tab is shown.
        assertTrue(fragment.isAdded() && !fragment.isDetached());
        Toolbar toolbar = fragment.getView().findViewById(R.id.toolbar);
        // The activity-wide lookup by toolbar id must find this fragment's toolbar and not another
        // tab's, which shows that this toolbar is the one in the view tree.
        TestApi.waitFor(() -> main.findViewById(R.id.toolbar) == toolbar);
        assertNotNull(main.getSupportActionBar());
        TestApi.waitFor(() -> toolbar.getMenu() != null);
        return toolbar.getMenu();
    }

    @Test
    public void eachTabShowsItsFragmentMadeOnceWithItsToolbarAndMenu() throws Exception {
        ActivityController<MainActivity> controller = api.startMain(1);
        MainActivity main = controller.get();
        FragmentManager fragments = main.getSupportFragmentManager();
        Fragment hourly = fragments.findFragmentByTag("d");
        // The forecast fragment already exists at start but is detached while the hourly tab is
        // shown.
        assertTrue(fragments.findFragmentByTag(se.jalrerex.climendo.controller.ForecastFragment.getLogTag()).isDetached());
        Menu menu = shown(main, "d");
        TestApi.waitFor(() -> menu.findItem(R.id.action_search) != null);
        assertEquals("Stockholm", ((TextView) hourly.getView().findViewById(R.id.toolbar_title)).getText().toString());

        TabLayout tabs = main.findViewById(R.id.footer_tab);
        tabs.getTabAt(3).select();
        Menu adMenu = shown(main, "c");
        TestApi.waitFor(() -> adMenu.size() == 0);
        assertTrue(hourly.isDetached());
        // A tab's fragment is only created the first time its tab is selected, so the statistics
        // fragment does not exist yet.
        assertNull(fragments.findFragmentByTag("f"));

        tabs.getTabAt(2).select();
        Menu statisticsMenu = shown(main, "f");
        TestApi.waitFor(() -> statisticsMenu.findItem(R.id.action_search) != null);

        tabs.getTabAt(1).select();
        // Going back to the hourly tab must reattach the same instance and not build a new one.
        assertSame(hourly, fragments.findFragmentByTag("d"));
        shown(main, "d");
        // The hourly endpoint was requested once over the whole walk, so reattaching the fragment
        // does not fetch again.
        assertEquals(1, api.count("/api/v5/hourly_forecasts/"));

        tabs.getTabAt(0).select();
        Menu mainMenu = shown(main, se.jalrerex.climendo.controller.ForecastFragment.getLogTag());
        TestApi.waitFor(() -> mainMenu.findItem(R.id.action_add_to_favourite) != null);

        // The selected tab survives the activity being recreated.
        tabs.getTabAt(2).select();
        android.os.Bundle state = new android.os.Bundle();
        // The bundle is filled before the old activity is torn down; the new activity below is
        // built only from that bundle.
        controller.saveInstanceState(state).pause().stop().destroy();
        MainActivity recreated = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup(state).get();
        TestApi.waitFor(() -> ((TabLayout) recreated.findViewById(R.id.footer_tab)).getSelectedTabPosition() == 2);
        shown(recreated, "f");
        // The hourly fragment comes back from the saved state as well, still detached behind the
        // restored tab.
        assertTrue(recreated.getSupportFragmentManager().findFragmentByTag("d").isDetached());
    }
}
