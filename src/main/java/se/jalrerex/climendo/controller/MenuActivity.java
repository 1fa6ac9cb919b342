/*
 * Hosts the main menu fragment under a custom toolbar and routes toolbar menu clicks through
 * onOptionsItemSelected. openMenuItem maps a numeric menu id to a title and content string
 * resource and records an analytics screen view. It then either opens an email chooser for id 3 or
 * opens MenuContentViewActivity with request code 1008. When that screen returns with the
 * remove-ads flag set, the activity broadcasts ACTION_REMOVE_ADS locally so other screens can
 * react.
 */
package se.jalrerex.climendo.controller;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import se.jalrerex.climendo.BaseActivity;
import se.jalrerex.climendo.MainActivity;
import se.jalrerex.climendo_basic.R;

public class MenuActivity extends BaseActivity {

    private ActionMenuView menuView;

    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        Toolbar toolbar = findViewById(R.id.toolbar);
        menuView = toolbar.findViewById(R.id.menu_item);
        // Forwards clicks on the toolbar's own ActionMenuView to onOptionsItemSelected, so toolbar
        // items and action bar items share one handler.
        menuView.setOnMenuItemClickListener(new ActionMenuView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                return MenuActivity.this.onOptionsItemSelected(menuItem);
            }
        });

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        // The action bar title is cleared because the layout shows its own toolbar_title TextView,
        // exposed through getTitleView.
        getSupportActionBar().setTitle(null);
        titleView = findViewById(R.id.toolbar_title);

        // The fragment is added only on first creation. After recreation the fragment manager
        // restores the existing one, and adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            Fragment fragment = MainMenuFragment.newInstance();
            getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment, MainMenuFragment.getFragmentTag()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_back:
                onBackPressed();
                break;
            case R.id.menu_close:
                onBackPressed();
                break;
            case R.id.menu_consume:
                // Lookup by tag returns null when the menu fragment is not attached, so consuming
                // purchases is skipped in that case.
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(MainMenuFragment.getFragmentTag());
                if (fragment != null) {
                    ((MainMenuFragment)fragment).queryPurchases();
                }
                break;
        }
        // Returns true for every item, including ids not matched above, so no item click falls
        // through to default handling.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void openMenuItem(int id) {
        // Zero marks "no content screen"; the check before launching relies on this value.
        int title = 0;
        int content = 0;

        switch (id) {
            case 1:
                title = R.string.title_weather_providers;
                content = R.string.content_weather_providers;
                tracker.setScreenName("menu_providers");
                break;
            case 2:
                title = R.string.title_about;
                content = R.string.content_about;
                tracker.setScreenName("menu_about");
                break;
            // Id 3 returns early, so it sends no screen-view hit even though it sets a screen
            // name, and it opens no content activity.
            case 3: {
                tracker.setScreenName("menu_suggestions");
                String feedbackAddress = getString(R.string.feedback_email);

                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:" + feedbackAddress));
                startActivity(Intent.createChooser(intent, getString(R.string.send_email)));
                return;
            }
            case 4:
                title = R.string.heartbeat_headline;
                content = R.string.heartbeat_bodytext;
                tracker.setScreenName("menu_heartbeat");
                break;
            case 5:
                title = R.string.green_forecast_headline;
                content = R.string.green_forecast_bodytext;
                tracker.setScreenName("menu_green_forecast");
                break;
            // Id 6 leaves content at 0; MenuContentViewActivity handles id 6 without using the
            // content resource.
            case 6:
                tracker.setScreenName("menu_friendly");
                title = R.string.friendly;
                break;
        }

        // Unknown ids also reach this line and send a hit using whatever screen name the tracker
        // last held.
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // An unknown id leaves title at 0, so nothing is launched.
        if (title != 0) {
            Intent intent = new Intent(this, MenuContentViewActivity.class);
            intent.putExtra("com.climendo.menu.bundle.title.id", title);
            intent.putExtra("com.climendo.menu.bundle.content.id", content);
            intent.putExtra("com.climendo.menu.bundle.item.id", id);
            // REORDER_TO_FRONT brings an existing MenuContentViewActivity forward instead of
            // creating a second instance.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // Request code 1008 is the one onActivityResult checks for the remove-ads result.
            startActivityWithAnimation(intent, 1008);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1008:
                // Data is null when the content screen finishes without a result intent, for
                // example on a plain back.
                if (data != null) {
                    boolean adRemoved = data.getBooleanExtra("intent_remove_ads", false);
                    if (adRemoved) {
                        // The local broadcast stays within this app's process; receivers
                        // registered for ACTION_REMOVE_ADS get the true flag under EXTRA_DATA_KEY.
                        LocalBroadcastManager instance = LocalBroadcastManager.getInstance(this);
                        Intent broadcast = new Intent(MainActivity.ACTION_REMOVE_ADS);
                        broadcast.putExtra(MainActivity.EXTRA_DATA_KEY, true);
                        instance.sendBroadcast(broadcast);
                    }
                }
                break;
        }
    }

    public ActionMenuView getMenuView() {
        return menuView;
    }

    public TextView getTitleView() {
        return titleView;
    }

    /**
     * Location is not used on the menu screen, so this callback does nothing.
     */
    @Override
    public void onLocationReady() {

    }
}
