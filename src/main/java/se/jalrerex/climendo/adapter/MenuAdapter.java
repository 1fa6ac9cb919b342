/*
 * Feeds a RecyclerView with a two-section menu: a places section built from favourites, then a
 * fixed run of menu rows, each section under a sticky header. Rows are addressed by position
 * alone. Positions below cities.size() index the cities list directly, whose entry 0 is a blank
 * header placeholder. Later positions map by their offset from cities.size() to a fixed row type.
 * Row taps go to the MenuListener, while unit toggles and favourite removal set flags on one
 * shared result Intent for the hosting AppCompatActivity. The sponsor row changes through payloads
 * from updatePurchase, updateIapMessage and refreshIapState, and menu rows are counted only once
 * addMenuItems has filled menuTypes.
 */
package se.jalrerex.climendo.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import java.util.LinkedList;
import java.util.List;

import timber.log.Timber;
import se.jalrerex.climendo.ClimendoApplication;
import se.jalrerex.climendo.dao.FavouriteDao;
import se.jalrerex.climendo.dao.FavouriteEntity;
import se.jalrerex.climendo.helper.PreferenceStore;
import se.jalrerex.climendo.helper.WeatherRepository;
import se.jalrerex.climendo.helper.WeatherViews;
import se.jalrerex.climendo_basic.R;

/**
 * Implements the sticky-headers adapter so getHeaderId can group rows into the two sections, and
 * onCreateHeaderViewHolder and onBindHeaderViewHolder can draw the pinned header above them.
 */
public class MenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> {

    /**
     * onMenuItemSelected receives the menu offset, which is the position minus cities.size(), not
     * a view type or an adapter position.
     */
    public interface MenuListener {
        void onMenuItemSelected(int menuItem);

        void onPurchaseRequested();

        void onCitySelected(FavouriteEntity city);

        void onFavouriteRemoved(FavouriteEntity favourite);
    }

    /**
     * View-type ids returned by getItemViewType. Their values differ from the menu offsets 0–8
     * that select them: for example, offset 4 yields MENU_ITEM_HEARTBEAT, which is 9.
     */
    private final static int MENU_HEADER = 1;
    private final static int MENU_ITEM_PLACES = 2;
    private final static int MENU_ITEM_HEADER = 3;
    private final static int MENU_ITEM_WEATHER_PROVIDERS = 4;
    private final static int MENU_ITEM_ABOUT_CLIMENDO = 5;
    private final static int MENU_ITEM_SUGGESTIONS = 6;
    private final static int MENU_UNITS = 7;
    private final static int MENU_ITEM_SPONSOR = 8;
    private final static int MENU_ITEM_HEARTBEAT = 9;
    private final static int MENU_ITEM_GREEN_FORECASTS = 10;
    private final static int MENU_ITEM_FRIENDLY_FORECASTS = 11;

    private final Context context;
    private PreferenceStore settings;
    /**
     * Expand state of the sponsor row, shared by the whole adapter; every IapViewHolder reads it
     * when created and flips it on a tap.
     */
    private boolean iapExpanded = false;
    /**
     * The last d_2 passed to updatePurchase. A full bind of the sponsor row with no payloads
     * reuses it, and refreshIapState codes 4 and 8 clear it.
     */
    private com.github.lukaspili.reactivebilling.a.d_2 purchase;
    /**
     * True while the places section holds only the blank placeholder row, which onBindViewHolder
     * then shows as the empty-places message.
     */
    private boolean emptyFavourites = false;
    /**
     * One Intent is reused for every setResult(RESULT_OK, ...) call, so extras accumulate: after a
     * unit toggle and a favourite removal, both flags are true in the same result.
     */
    private Intent resultIntent;

    /**
     * Places-section rows by position. Index 0 is a blank entity for the header, followed by the
     * favourites, or by a single blank entity for the empty message.
     */
    private List<FavouriteEntity> cities;
    /**
     * Only its size and the value at index 7 are read; getItemViewType derives menu row types from
     * offsets, not from this list.
     */
    private LinkedList<Integer> menuTypes;
    private MenuListener listener;

    /**
     * Pads the favourites so list index equals adapter position. With two favourites the list
     * becomes [blank, f1, f2], size 3, and menu offset 0 lands at position 3. With none it becomes
     * [blank, blank] and emptyFavourites is set.
     */
    public MenuAdapter(Context context, WeatherRepository repository) {
        this.context = context;
        // The add calls below change the returned list in place, so it must be mutable.
        this.cities = repository.queryFavourites(false, FavouriteDao.Properties.Id);
        if (cities.size() == 0) {
            emptyFavourites = true;
            cities.add(0, new FavouriteEntity());
        } else {
            emptyFavourites = false;
        }

        //add header
        cities.add(0, new FavouriteEntity());

        settings = new PreferenceStore(context);
        menuTypes = new LinkedList<>();
        resultIntent = new Intent();
    }

    /**
     * Maps each view type to a layout and holder. Both header types share one layout, and the six
     * plain menu rows share menu_item with a MenuViewHolder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //noinspection UnnecessaryLocalVariable,UnusedAssignment
        RecyclerView.ViewHolder holder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case MENU_HEADER:
            case MENU_ITEM_HEADER:
                holder = new HeaderViewHolder(inflater.inflate(
                        R.layout.menu_list_header, parent, false));
                break;
            case MENU_ITEM_PLACES:
                holder = new FavouriteViewHolder(inflater.inflate(
                        R.layout.menu_favourite_item, parent, false));
                break;
            case MENU_ITEM_WEATHER_PROVIDERS:
            case MENU_ITEM_ABOUT_CLIMENDO:
            case MENU_ITEM_SUGGESTIONS:
                holder = new MenuViewHolder(inflater.inflate(
                        R.layout.menu_item, parent, false));
                break;
            case MENU_ITEM_HEARTBEAT:
            case MENU_ITEM_GREEN_FORECASTS:
            case MENU_ITEM_FRIENDLY_FORECASTS:
                holder = new MenuViewHolder(inflater.inflate(
                        R.layout.menu_item, parent, false));
                break;
            case MENU_ITEM_SPONSOR:
                holder = new IapViewHolder(inflater.inflate(
                        R.layout.menu_item_iap, parent, false));
                break;
            case MENU_UNITS:
                holder = new UnitsViewHolder(inflater.inflate(
                        R.layout.menu_item_units, parent, false));
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // MENU_ITEM_SPONSOR has no case here. The three-argument overload binds that row.
        int viewType = getItemViewType(position);
        switch (viewType) {
            // Both section titles also appear as ordinary rows, at position 0 and at menu offset
            // 0, in addition to the sticky header drawn over them.
            case MENU_HEADER:
                ((HeaderViewHolder) holder).titleView
                        .setText(context.getString(R.string.your_places));
                break;
            case MENU_ITEM_HEADER:
                ((HeaderViewHolder) holder).titleView
                        .setText(context.getString(R.string.menu));
                break;
            case MENU_ITEM_PLACES:
                FavouriteViewHolder viewHolder = (FavouriteViewHolder) holder;
                // The placeholder row hides the remove button and turns off clicks, so it can be
                // neither removed nor chosen as a city.
                if (emptyFavourites) {
                    viewHolder.cityNameView.setText(R.string.your_places_empty);
                    viewHolder.toggleButton.setVisibility(View.GONE);
                    viewHolder.itemView.setClickable(false);
                } else {
                    // Direct indexing works because cities entry 0 is the header placeholder,
                    // which keeps list index and position aligned.
                    FavouriteEntity favourite = cities.get(position);
                    viewHolder.cityNameView.setText(favourite.getName());
                    viewHolder.toggleButton.setVisibility(View.VISIBLE);
                    viewHolder.itemView.setClickable(true);
                }
                break;
            case MENU_ITEM_WEATHER_PROVIDERS:
                WeatherViews.showIconAndText(context, ((MenuViewHolder) holder).menuNameView,
                        R.drawable.ic_weather_providers, R.string.menu_weather_providers);
                break;
            case MENU_ITEM_ABOUT_CLIMENDO:
                WeatherViews.showIconAndText(context, ((MenuViewHolder) holder).menuNameView,
                        R.drawable.ic_about_climendo, R.string.menu_about_climendo);
                break;
            case MENU_ITEM_SUGGESTIONS:
                WeatherViews.showIconAndText(context, ((MenuViewHolder) holder).menuNameView,
                        R.drawable.ic_suggestions, R.string.suggestions);
                break;
            case MENU_UNITS:
                // The labels show the current PreferenceStore values; the unit click handlers
                // rebind this row after each change, so the labels follow the new setting.
                UnitsViewHolder unitsViewHolder = (UnitsViewHolder) holder;
                WeatherViews.showIconAndText(context, unitsViewHolder.menuNameView,
                        R.drawable.ic_units, R.string.menu_units);
                WeatherViews.showTemperatureUnit(unitsViewHolder.temperatureView, settings);
                WeatherViews.showWindUnit(unitsViewHolder.speedView, settings);
                WeatherViews.showPrecipitationUnit(unitsViewHolder.precipitationView, settings);
                WeatherViews.showTimeFormatLabel(unitsViewHolder.timeView, settings);
                break;
            case MENU_ITEM_HEARTBEAT:
                WeatherViews.showIconAndText(context, ((MenuViewHolder) holder).menuNameView,
                        R.drawable.ic_heartbeat, R.string.climendo_heartbeat);
                break;
            case MENU_ITEM_GREEN_FORECASTS:
                WeatherViews.showIconAndText(context, ((MenuViewHolder) holder).menuNameView,
                        R.drawable.ic_green_forecast, R.string.green_forecasts);
                break;
            case MENU_ITEM_FRIENDLY_FORECASTS:
                WeatherViews.showIconAndText(context, ((MenuViewHolder) holder).menuNameView,
                        R.drawable.ic_friendly, R.string.friendly);
                break;
        }
    }

    /**
     * Every row except the sponsor row ignores its payloads and gets a full bind. A full bind of the
     * sponsor row applies the purchase already held, as a d_2 payload does. Payloads are applied
     * in order, so a later one overrides an earlier one. A
     * d_2 sets the price text from c() and shows the buy button. Integer 1 and 2 switch visibility
     * as noted below. A String replaces the price text and hides the button. Any other type
     * matches no branch.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // Rows other than the sponsor row fall back to the two-argument bind and ignore their
        // payloads.
        int type = getItemViewType(position);
        if (type != MENU_ITEM_SPONSOR) {
            onBindViewHolder(holder, position);
        } else {
            // The cast holds because getItemViewType and onCreateViewHolder both tie
            // MENU_ITEM_SPONSOR to IapViewHolder.
            IapViewHolder iapViewHolder = (IapViewHolder) holder;
            if (payloads.size() > 0) {
                for (Object payload : payloads) {

                    if (payload instanceof com.github.lukaspili.reactivebilling.a.d_2) {
                        com.github.lukaspili.reactivebilling.a.d_2 sku =
                                (com.github.lukaspili.reactivebilling.a.d_2) payload;

                        iapViewHolder.priceView.setText(sku.c());
                        iapViewHolder.buyButton.setVisibility(View.VISIBLE);

                    }

                    if (payload instanceof Integer) {
                        Integer stateMap = (Integer) payload;
                        // 1: hide the buy button, 2: show the buy button and the price
                        switch (stateMap) {
                            case 1:
                                iapViewHolder.buyButton.setVisibility(View.INVISIBLE);
                                break;
                            case 2:
                                iapViewHolder.buyButton.setVisibility(View.VISIBLE);
                                iapViewHolder.priceView.setVisibility(View.VISIBLE);
                                break;
                        }
                    }
                    if (payload instanceof String) {
                        iapViewHolder.priceView.setText((String) payload);
                        iapViewHolder.buyButton.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                com.github.lukaspili.reactivebilling.a.d_2 sku = purchase;
                if (sku != null) {
                    iapViewHolder.priceView.setText(sku.c());
                    iapViewHolder.buyButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Counts places rows plus menu rows; until addMenuItems runs, menuTypes is empty and only the
     * places section shows. Example: two favourites and the full menu give 3 + 9 = 12 rows.
     */
    @Override
    public int getItemCount() {
        return cities.size() + menuTypes.size();
    }

    /**
     * Offsets 0–8 after cities.size() follow the order in which addMenuItems appends types, and
     * the IAP methods assume the sponsor row sits at offset 7, so these must change together.
     * Example: with cities.size() at 3, position 10 is offset 7, the sponsor row.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return MENU_HEADER;
        }
        // Positions 1 to cities.size() - 1 hold favourites or the single empty-message row.
        if (position > 0 && position < cities.size()) {
            return MENU_ITEM_PLACES;
        }
        if (position >= cities.size()) {
            int menuType = position - cities.size();

            switch (menuType) {
                case 0:
                    return MENU_ITEM_HEADER;
                case 1:
                    return MENU_ITEM_WEATHER_PROVIDERS;
                case 2:
                    return MENU_ITEM_ABOUT_CLIMENDO;
                case 3:
                    return MENU_ITEM_SUGGESTIONS;
                case 4:
                    return MENU_ITEM_HEARTBEAT;
                case 5:
                    return MENU_ITEM_GREEN_FORECASTS;
                case 6:
                    return MENU_ITEM_FRIENDLY_FORECASTS;
                case 7:
                    return MENU_ITEM_SPONSOR;
                case 8:
                    return MENU_UNITS;
            }
        }

        // Just to have a return-value
        return position;
    }

    /**
     * Two header ids split the rows at cities.size(). With cities.size() at 4, positions 0–3 get
     * id 1 and positions 4 onward get id 2, so the sticky header changes exactly where the menu
     * rows begin.
     */
    @Override
    public long getHeaderId(int position) {
        long headerId;

        if (position < cities.size()) {
            headerId = 1;
        } else {
            headerId = 2;
        }
        return headerId;
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        // The anonymous ViewHolder only wraps the inflated view. onBindHeaderViewHolder casts its
        // itemView to TextView, which requires the menu_list_header root to be one.
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.menu_list_header, parent, false)) {
        };
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        TextView textView = (TextView) holder.itemView;
        // Uses the same cities.size() split as getHeaderId, so the header text and the header id
        // always agree.
        if (position < cities.size()) {
            textView.setText(R.string.your_places);
        } else {
            textView.setText(R.string.menu);
        }
    }

    /**
     * Each call appends nine entries. A second call doubles the number of counted menu rows, while
     * getItemViewType still maps only offsets 0–8.
     */
    public void addMenuItems() {
        menuTypes.add(MENU_ITEM_HEADER);
        menuTypes.add(MENU_ITEM_WEATHER_PROVIDERS);
        menuTypes.add(MENU_ITEM_ABOUT_CLIMENDO);
        menuTypes.add(MENU_ITEM_SUGGESTIONS);
        menuTypes.add(MENU_ITEM_HEARTBEAT);
        menuTypes.add(MENU_ITEM_GREEN_FORECASTS);
        menuTypes.add(MENU_ITEM_FRIENDLY_FORECASTS);
        menuTypes.add(MENU_ITEM_SPONSOR);
        menuTypes.add(MENU_UNITS);
    }

    /**
     * Holds the sku for later full binds and sends it as a payload to the sponsor row at menu
     * offset 7. The position is computed from cities.size() at call time.
     */
    public void updatePurchase(com.github.lukaspili.reactivebilling.a.d_2 sku) {
        purchase = sku;
        // The same d_2 is both stored and sent, so the payload bind and any later full bind show
        // the same values.
        notifyItemChanged(cities.size() + 7, sku);
    }

    /**
     * Sends the message as a String payload, which replaces the price text and hides the buy
     * button. The held purchase is kept, so a later full bind shows its price again.
     */
    public void updateIapMessage(String sMessage) {
        int position = cities.size() + 7; // 7 is the position storing Sku item
        notifyItemChanged(position, sMessage);
    }

    /**
     * Code 0 shows the buy button and price if the sponsor row is present. Otherwise it reinserts
     * MENU_ITEM_SPONSOR at index 7 and announces the insertion. Codes 4 and 8 drop the held
     * purchase, so a later full bind does not offer it again, and hide the buy button.
     * Any other code, or any call before addMenuItems, does nothing.
     */
    public void refreshIapState(int responseCode) {
        int position = cities.size() + 7; // 7 is the position storing Sku item
        switch (responseCode) {
            case 0:
                if (menuTypes != null && menuTypes.size() > 0) {
                    // Index 7 holds MENU_ITEM_SPONSOR as appended by addMenuItems; the Integer is
                    // unboxed for the comparison.
                    if (menuTypes.get(7) == MENU_ITEM_SPONSOR) {
                        notifyItemChanged(position, 2);
                    } else {
                        menuTypes.add(7, MENU_ITEM_SPONSOR);
                        notifyItemInserted(position);
                        // Rebinds from the sponsor position onward, so the rows after it are drawn
                        // at their shifted positions.
                        notifyItemRangeChanged(position, getItemCount());
                    }
                }
                break;
            case 4:
            case 8:
                purchase = null;
                if (menuTypes == null || menuTypes.size() <= 0)
                    break;

                // Only update when the list contains the Sku view item.
                if (menuTypes.get(7) == MENU_ITEM_SPONSOR) {
                    // Payload 1 hides only the buy button; the price text stays as it was.
                    notifyItemChanged(position, 1);
                }
                break;
        }
    }

    /**
     * The listener may be null or replaced at any time, because every click handler that calls it
     * checks it at tap time.
     */
    public void setListener(MenuListener listener) {
        this.listener = listener;
    }

    private class MenuViewHolder extends RecyclerView.ViewHolder {
        public TextView menuNameView;

        public MenuViewHolder(View itemView) {
            super(itemView);
            menuNameView = itemView.findViewById(R.id.menu_name);

            //For MenuViews
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // Layout position minus cities.size() gives the menu offset: with
                        // cities.size() at 4, tapping position 6 reports 2, the about row. Offsets
                        // 0, 7 and 8 use other holders, so only offsets 1–6 are reported here.
                        int menuItem = getLayoutPosition();
                        menuItem -= cities.size();
                        listener.onMenuItemSelected(menuItem);
                    }
                }
            });
        }
    }

    /**
     * Each of the four unit labels cycles its setting on tap, sets intent_update_unit on the
     * shared result Intent and rebinds this row. The setResult cast requires context to be an
     * AppCompatActivity.
     */
    private class UnitsViewHolder extends RecyclerView.ViewHolder {
        public TextView menuNameView;
        public TextView temperatureView;
        public TextView speedView;
        public TextView precipitationView;
        public TextView timeView;

        public UnitsViewHolder(View itemView) {
            super(itemView);
            menuNameView = itemView.findViewById(R.id.menu_name);
            temperatureView = ((TextView) itemView.findViewById(R.id.temperature));
            speedView = ((TextView) itemView.findViewById(R.id.speed));
            precipitationView = ((TextView) itemView.findViewById(R.id.precipitation));
            timeView = ((TextView) itemView.findViewById(R.id.time));

            temperatureView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles between 1 and 2; any other stored value becomes 1.
                    if (settings.getTemperatureUnit() == 1) {
                        settings.setTemperatureUnit(2);
                    } else {
                        settings.setTemperatureUnit(1);
                    }
                    resultIntent.putExtra("intent_update_unit", true);
                    ((AppCompatActivity) context).setResult(AppCompatActivity.RESULT_OK, resultIntent);
                    // Rebinding this position reruns the MENU_UNITS case, so the new unit label is
                    // shown at once.
                    notifyItemChanged(getLayoutPosition());
                }
            });
            speedView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cycles 5, 6, 7, 8 and back to 5; an unrecognised stored value restarts the
                    // cycle at 5.
                    switch (settings.getWindSpeedUnit()) {
                        case 5:
                            settings.setWindSpeedUnit(6);
                            break;
                        case 6:
                            settings.setWindSpeedUnit(7);
                            break;
                        case 7:
                            settings.setWindSpeedUnit(8);
                            break;
                        case 8:
                            settings.setWindSpeedUnit(5);
                            break;
                        default:
                            settings.setWindSpeedUnit(5);
                            break;
                    }
                    resultIntent.putExtra("intent_update_unit", true);
                    ((AppCompatActivity) context).setResult(AppCompatActivity.RESULT_OK, resultIntent);
                    notifyItemChanged(getLayoutPosition());
                }
            });
            precipitationView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles between 9 and 10; any other stored value becomes 9.
                    if (settings.getPrecipitationUnit() == 9) {
                        settings.setPrecipitationUnit(10);
                    } else {
                        settings.setPrecipitationUnit(9);
                    }
                    resultIntent.putExtra("intent_update_unit", true);
                    ((AppCompatActivity) context).setResult(AppCompatActivity.RESULT_OK, resultIntent);
                    notifyItemChanged(getLayoutPosition());
                }
            });
            timeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles between 3 and 4; any other stored value becomes 3.
                    if (settings.getTimeFormat() == 3) {
                        settings.setTimeFormat(4);
                    } else {
                        settings.setTimeFormat(3);
                    }
                    resultIntent.putExtra("intent_update_unit", true);
                    ((AppCompatActivity) context).setResult(AppCompatActivity.RESULT_OK, resultIntent);
                    notifyItemChanged(getLayoutPosition());
                }
            });
        }
    }

    private class IapViewHolder extends RecyclerView.ViewHolder {
        public Button buyButton;
        public Button restoreButton;
        public TextView priceView;
        public RelativeLayout expandedLayout;
        public RelativeLayout collapsedLayout;

        public IapViewHolder(View itemView) {
            super(itemView);
            buyButton = ((Button) itemView.findViewById(R.id.iap_buy));
            restoreButton = ((Button) itemView.findViewById(R.id.iap_restore));
            priceView = (TextView) itemView.findViewById(R.id.iap_price);
            expandedLayout = (RelativeLayout) itemView.findViewById(R.id.menu_iap_expanded);
            collapsedLayout = (RelativeLayout) itemView.findViewById(R.id.menu_iap_collapsed);
            // The buy button stays hidden until a bind with a d_2 or with payload 2 shows it.
            buyButton.setVisibility(View.INVISIBLE);
            // A new holder takes the adapter-wide expand state current at creation.
            updateExpanded();

            buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onPurchaseRequested();
                    }
                }
            });

            // Restore goes to the application object, not to the MenuListener, so it does not need
            // a listener; getApplicationContext must return a ClimendoApplication.
            restoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ClimendoApplication) context.getApplicationContext()).restorePurchases(context);
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // iapExpanded is flipped before updateExpanded reads it. The Boolean payload
                    // matches no branch of the payload bind, so this holder's layouts change only
                    // through updateExpanded. The range call then rebinds menuTypes.size() rows
                    // from this position without payloads.
                    iapExpanded = !iapExpanded;
                    updateExpanded();
                    notifyItemChanged(getLayoutPosition(), iapExpanded);
                    notifyItemRangeChanged(getLayoutPosition(), menuTypes.size());
                }
            });
        }

        /**
         * Exactly one of the two layouts is visible, chosen by iapExpanded.
         */
        private void updateExpanded() {
            if (iapExpanded) {
                expandedLayout.setVisibility(View.VISIBLE);
                collapsedLayout.setVisibility(View.GONE);
            } else {
                expandedLayout.setVisibility(View.GONE);
                collapsedLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    public class FavouriteViewHolder extends RecyclerView.ViewHolder {
        public TextView cityNameView;
        public ImageButton toggleButton;

        public FavouriteViewHolder(View itemView) {
            super(itemView);
            this.cityNameView = itemView.findViewById(R.id.city_name);

            toggleButton = ((ImageButton) itemView.findViewById(R.id.toggle_favourite));
            toggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener gets the entity before it is removed; removing first would
                    // shift a different entity into this index. The adapter position is current
                    // before the next layout, and a second tap on a removed row finds none.
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    if (listener != null) {
                        listener.onFavouriteRemoved(cities.get(position));
                    }
                    cities.remove(position);
                    notifyItemRemoved(position);

                    // Sets the options-menu update flag on the same shared result Intent that the
                    // unit toggles use.
                    resultIntent.putExtra("intent_update_main_view_options_menu", true);
                    ((AppCompatActivity) context).setResult(AppCompatActivity.RESULT_OK, resultIntent);

                    // If there is no cities left, show message in first row.
                    if (cities.size() <= 1) {
                        // At size 1 only the header placeholder remains. Both entries are blank,
                        // so adding at index 0 gives the same list as adding at 1, and position 1
                        // becomes the empty-message row.
                        emptyFavourites = true;
                        cities.add(0, new FavouriteEntity());
                        notifyItemInserted(1);
                    }
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Layout position equals the list index because entry 0 is the header
                    // placeholder; the size check skips a position the list no longer holds.
                    int position = getLayoutPosition();
                    Timber.d("switch to city: " + position);
                    if (listener != null && cities != null && cities.size() > position) {
                        ((AppCompatActivity) context).setResult(1007);
                        listener.onCitySelected(cities.get(position));
                    }
                }
            });
        }
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            this.titleView = itemView.findViewById(R.id.menu_title);
        }
    }
}
