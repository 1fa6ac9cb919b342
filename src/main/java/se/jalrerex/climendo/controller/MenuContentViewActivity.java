/*
 * Shows a single menu page chosen by the item id in the launch extras. Ids 1, 2, 4 and 5 get a
 * MenuFragment built from the title and text resources. Id 6 restyles the toolbar and shows
 * FriendlyWebViewFragment. Back presses and the toolbar back item both end the screen through
 * finishWithAnimation.
 */
package se.jalrerex.climendo.controller;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import se.jalrerex.climendo.BaseActivity;
import se.jalrerex.climendo_basic.R;

public class MenuContentViewActivity extends BaseActivity {

    private ActionMenuView menuView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_content_view);

        Toolbar toolbar = findViewById(R.id.toolbar);
        menuView = toolbar.findViewById(R.id.menu_item);
        menuView.setOnMenuItemClickListener(new ActionMenuView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                return MenuContentViewActivity.this.onOptionsItemSelected(menuItem);
            }
        });

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setTitle(null);

        // With no extras, no fragment is added and the content area stays empty.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getInt returns 0 for a missing key, which for id falls outside every case below.
            final int titleId = extras.getInt("com.climendo.menu.bundle.title.id");
            final int textId = extras.getInt("com.climendo.menu.bundle.content.id");
            int id = extras.getInt("com.climendo.menu.bundle.item.id");

            // Ids not listed here, such as 3 or 0, add no fragment.
            switch (id) {
                case 1:
                case 2:
                case 4:
                case 5:
                    Fragment fragment = MenuFragment.newInstance(titleId, textId, id);
                    // There is no savedInstanceState check, so replace runs on every create,
                    // including recreation, swapping in a fresh fragment.
                    getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment, MenuFragment.getKeyPrefix()).commit();
                    break;
                case 6:
                    TextView title = toolbar.findViewById(R.id.toolbar_title);
                    title.setText(R.string.friendly);
                    // setTextAppearance(int) exists only from API 23; older versions use the
                    // overload that takes a Context. Elevation is set only on the newer branch.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        title.setTextAppearance(R.style.TextAppearance_LargeLightWhite);
                        toolbar.setElevation(4.0f);
                    } else {
                        title.setTextAppearance(MenuContentViewActivity.this, R.style.TextAppearance_LargeLightWhite);
                    }
                    toolbar.setBackgroundResource(R.color.colorPrimary);

                    Fragment friendlyFragment = FriendlyWebViewFragment.newInstance();
                    getSupportFragmentManager().beginTransaction().replace(R.id.content, friendlyFragment, FriendlyWebViewFragment.getKeyPrefix()).commit();
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back behaviour so that leaving always uses finishWithAnimation.
        finishWithAnimation();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_back) {
            onBackPressed();
        }
        // Returns true for every item, whether or not it was the back item.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public ActionMenuView getMenuView() {
        return menuView;
    }

    /**
     * Location is not used on this screen, so this callback does nothing.
     */
    @Override
    public void onLocationReady() {

    }


}
