/*
 * Shows one of two layouts, chosen by the menu id that newInstance stores in the fragment's
 * arguments. Menu id 1 shows a grid of weather provider buttons, and each click opens that
 * provider's site through an ACTION_VIEW intent. Any other id shows a title and body text taken
 * from string resource ids. Like the web view fragment, it replaces the host activity's bottom
 * navigation menu with its own sub menu.
 */
package se.jalrerex.climendo.controller;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import se.jalrerex.climendo_basic.R;

public class MenuFragment extends Fragment implements View.OnClickListener {

    private static final String keyPrefix = "f";
    /**
     * Keys are built from the prefix, giving "f.key.title" and "f.key.content"; the menu id key is
     * a literal without the prefix.
     */
    private static final String titleKey = keyPrefix + ".key.title";
    private static final String contentKey = keyPrefix + ".key.content";

    private int titleRes;
    private int contentRes;
    private int menuId;

    private AppCompatActivity activity;

    public static String getKeyPrefix() {
        return keyPrefix;
    }

    /**
     * The resource ids go into the arguments Bundle, so the fragment can be rebuilt with them
     * after recreation.
     */
    public static android.support.v4.app.Fragment newInstance(int titleRes, int contentRes, int menuId) {
        MenuFragment fragment = new MenuFragment();

        Bundle args = new Bundle();
        args.putInt(titleKey, titleRes);
        args.putInt(contentKey, contentRes);
        args.putInt("key.menu.id", menuId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be an AppCompatActivity, and onCreateOptionsMenu further casts it to
        // MenuContentViewActivity.
        activity = (AppCompatActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Without arguments, all three fields stay 0, so the text layout is chosen.
        if (getArguments() != null) {
            titleRes = getArguments().getInt(titleKey);
            contentRes = getArguments().getInt(contentKey);
            menuId = getArguments().getInt("key.menu.id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // Menu id 1 shows the list of weather providers
        if (menuId == 1) {
            view = inflater.inflate(R.layout.menu_provider_view, container, false);
            ImageButton accuweather = view.findViewById(R.id.button_accuweather);
            ImageButton wunderground = view.findViewById(R.id.button_wunderground);
            ImageButton noaa = view.findViewById(R.id.button_noaa);
            ImageButton met_office = view.findViewById(R.id.button_met_office);
            ImageButton foreca = view.findViewById(R.id.button_foreca);
            ImageButton dark_sky = view.findViewById(R.id.button_dark_sky);
            ImageButton smhi = view.findViewById(R.id.button_smhi);
            ImageButton yr = view.findViewById(R.id.button_yr);
            ImageButton wwo = view.findViewById(R.id.button_wwo);

            accuweather.setOnClickListener(this);
            wunderground.setOnClickListener(this);
            noaa.setOnClickListener(this);
            met_office.setOnClickListener(this);
            foreca.setOnClickListener(this);
            dark_sky.setOnClickListener(this);
            smhi.setOnClickListener(this);
            yr.setOnClickListener(this);
            wwo.setOnClickListener(this);
        } else {
            view = inflater.inflate(R.layout.menu_content_view, container, false);
            TextView title = view.findViewById(R.id.title);
            TextView content = view.findViewById(R.id.content);

            // Here titleRes and contentRes must be valid string resource ids.
            title.setText(titleRes);
            content.setText(contentRes);
        }
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears the host's bottom navigation menu before inflating, so only this fragment's items
        // remain.
        Menu bottomNavMenu = ((MenuContentViewActivity) activity).getMenuView().getMenu();
        bottomNavMenu.clear();
        inflater.inflate(R.menu.menu_sub_menu, bottomNavMenu);
    }

    @Override
    public void onClick(View v) {
        String uri;
        // Matches the clicked button's id to its provider's address; an unknown id falls through
        // to about:blank.
        switch (v.getId()) {
            case R.id.button_accuweather:
                uri = "http://www.accuweather.com";
                break;
            case R.id.button_wunderground:
                uri = "https://www.wunderground.com";
                break;
            case R.id.button_noaa:
                uri = "http://www.weather.gov";
                break;
            case R.id.button_met_office:
                uri = "http://www.metoffice.gov.uk";
                break;
            case R.id.button_foreca:
                uri = "http://www.foreca.com";
                break;
            case R.id.button_dark_sky:
                uri = "https://darksky.net/poweredby/";
                break;
            case R.id.button_smhi:
                uri = "http://www.smhi.se";
                break;
            case R.id.button_yr:
                uri = "http://www.yr.no";
                break;
            case R.id.button_wwo:
                uri = "http://www.worldweatheronline.com";
                break;
            default:
                uri = "about:blank";
        }
        // ACTION_VIEW gives the address to whichever app the system picks to view it, usually a
        // browser.
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(uri)));
    }
}
