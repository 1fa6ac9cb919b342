/*
 * Backs a city search list that shows either recently used cities or search suggestions, below a
 * my-location row and a title. showRecent reloads cities from the recent store and showSuggestions
 * copies in a given list. Each one sets titleRes, which decides the title text and whether the
 * my-location button and region lines show. The title is drawn as a sticky header through
 * StickyRecyclerHeadersAdapter, and below Ice Cream Sandwich also as an inline row, so headerCount
 * is 1 or 2. City and my-location taps hide the keyboard and reach SearchListener after a 250 ms
 * delay.
 */
package se.jalrerex.climendo.adapter;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import java.util.ArrayList;
import java.util.List;

import se.jalrerex.climendo.dao.RecentDao;
import se.jalrerex.climendo.dao.RecentEntity;
import se.jalrerex.climendo.helper.WeatherRepository;
import se.jalrerex.climendo.helper.WeatherViews;
import se.jalrerex.climendo.model.CityDetail;
import se.jalrerex.climendo_basic.R;

public class SearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> {

    private final Context context;
    /**
     * Cities shown after the header rows; getItemCount and onBindViewHolder offset positions into
     * it by headerCount.
     */
    private List<CityDetail> cities;
    /**
     * Number of rows before the first city: the my-location row, plus an inline title row below
     * Ice Cream Sandwich.
     */
    private int headerCount = 1;
    /**
     * Also serves as the mode flag: R.string.recent for recent cities, R.string.suggestions for
     * search results.
     */
    private int titleRes = R.string.recent;
    private SearchListener listener;
    private WeatherRepository recentStore;

    /**
     * The context is cast to Context here and to AppCompatActivity when a tap hides the keyboard,
     * so row taps need an AppCompatActivity.
     */
    public SearchAdapter(Object context, WeatherRepository recentStore) {
        this.context = (Context) context;
        cities = new ArrayList<>();
        // Must match the version check in getItemViewType, which lays out the same header rows by
        // position.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            headerCount = 1;
        } else {
            headerCount = 2;
        }
        this.recentStore = recentStore;
    }

    /**
     * Appends a CityDetail for each recent entry in the order the store returns them; it does not
     * clear cities first.
     */
    private void loadRecent() {
        List<RecentEntity> recents = recentStore.queryRecent(false, RecentDao.Properties.Id);
        for (RecentEntity recentCachedCity : recents) {
            CityDetail cd = new CityDetail(recentCachedCity.getCityId(),
                    recentCachedCity.getForecastCityId(),
                    recentCachedCity.getName(),
                    recentCachedCity.getRegion(),
                    recentCachedCity.getCountry(),
                    recentCachedCity.getCountryCode());
            cities.add(cd);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case 1:
                holder = new MyLocationHolder(inflater.inflate(R.layout.search_list_location, viewGroup, false));
                break;
            case 2:
                holder = new HeaderHolder(inflater.inflate(R.layout.search_list_header, viewGroup, false));
                break;
            case 3:
                holder = new CityHolder(inflater.inflate(R.layout.city_item, viewGroup, false));
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case 1:
                MyLocationHolder locationHolder = (MyLocationHolder) holder;

                // The my-location button and its divider show only in recent mode.
                if (titleRes == R.string.recent) {
                    locationHolder.myLocationButton.setVisibility(View.VISIBLE);
                    locationHolder.divider.setVisibility(View.VISIBLE);
                } else {
                    locationHolder.myLocationButton.setVisibility(View.GONE);
                    locationHolder.divider.setVisibility(View.GONE);
                }

                break;
            case 2:
                HeaderHolder headerHolder = (HeaderHolder) holder;
                headerHolder.titleView.setText(titleRes);

                break;
            case 3:
                // Cities start after the header rows: position 3 shows cities.get(2) with
                // headerCount 1, and cities.get(1) with headerCount 2.
                int realPosition = position - headerCount;
                CityDetail city = cities.get(realPosition);
                CityHolder cityHolder = (CityHolder) holder;

                cityHolder.nameView.setText(city.getName());
                // Region lines show only for suggestions. Region and country are joined as
                // "region, country", and an empty or null region gives the country alone.
                if (titleRes == R.string.suggestions) {
                    String region = city.getRegion();
                    if (TextUtils.isEmpty(region)) {
                        cityHolder.regionView.setText(city.getCountry());
                    } else {
                        region = region + ", " + city.getCountry();
                        cityHolder.regionView.setText(region);
                    }
                    cityHolder.regionView.setVisibility(View.VISIBLE);
                } else {
                    cityHolder.regionView.setVisibility(View.GONE);
                }

                break;
        }
    }

    @Override
    public int getItemCount() {
        // Header rows count as items, so an empty city list still gives headerCount rows.
        return cities.size() + headerCount;
    }

    @Override
    public int getItemViewType(int position) {
        // On Ice Cream Sandwich and later only position 0 is special, so type 2 never occurs and
        // the title comes only from the sticky header.
        int type = 3;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (position == 0) {
                type = 1;
            }
        } else {
            switch (position) {
                case 0:
                    type = 1;
                    break;

                case 1:
                    type = 2;
                    break;
            }
        }

        return type;
    }

    @Override
    public long getHeaderId(int position) {
        long result = -1;

        if (position == 0) {
            result = -1;
        } else {
            result = 0;
        }

        return result;
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        // The header layout's root must be a TextView, since onBindHeaderViewHolder casts itemView
        // to one.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_list_header, parent, false);
        // An empty anonymous subclass is needed because RecyclerView.ViewHolder is abstract.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        TextView textView = (TextView) holder.itemView;
        textView.setText(titleRes);
    }

    /**
     * Copies the given list into cities rather than keeping it, then switches to suggestion mode
     * and rebinds every row.
     */
    public void showSuggestions(List<CityDetail> cities) {
        this.cities.clear();
        this.cities.addAll(cities);
        titleRes = R.string.suggestions;
        notifyDataSetChanged();
    }

    public void showRecent() {
        // Cleared before loadRecent because loadRecent only appends.
        cities.clear();
        loadRecent();
        titleRes = R.string.recent;
        notifyDataSetChanged();
    }

    public void setListener(SearchListener listener) {
        this.listener = listener;
    }

    /**
     * onCityClicked fires at once on a city tap, onCitySelected 250 ms later with that city, and
     * onMyLocationClicked 250 ms after a my-location tap.
     */
    public interface SearchListener {
        void onCityClicked();

        void onCitySelected(CityDetail city);

        void onMyLocationClicked();
    }

    public class HeaderHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public HeaderHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.search_suggestions_header);
        }
    }

    private class MyLocationHolder extends RecyclerView.ViewHolder {
        public Button myLocationButton;
        public View divider;

        public MyLocationHolder(View view) {
            super(view);
            myLocationButton = view.findViewById(R.id.search_my_location);
            divider = view.findViewById(R.id.search_my_location_divider);

            // The listener is checked at tap time and again when the delayed call runs, since
            // setListener can replace it or set it to null during the wait.
            myLocationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        WeatherViews.hideKeyboard((AppCompatActivity) context);

                        // A Handler built without a looper uses the current thread's looper, here
                        // the thread running the click.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onMyLocationClicked();
                                }
                            }
                        }, 250);
                    }
                }
            });
        }
    }

    private class CityHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public TextView regionView;

        public CityHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.city_name);
            regionView = view.findViewById(R.id.city_region);

            // onCityClicked runs before the keyboard is hidden and before the delay; only
            // onCitySelected waits.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onCityClicked();
                        WeatherViews.hideKeyboard((AppCompatActivity) context);
                        // The position is read at the tap, so a list replaced during the delay
                        // does not change the city. The bound check covers a list that changed
                        // before this row was laid out again.
                        final int tappedPosition = getLayoutPosition();
                        final int realPosition = tappedPosition - headerCount;
                        final CityDetail city = tappedPosition != RecyclerView.NO_POSITION && realPosition < cities.size()
                                ? cities.get(realPosition) : null;

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    if (city != null) {
                                        listener.onCitySelected(city);
                                    } else {
                                        // A null city is logged as a warning and no selection is
                                        // reported.
                                        timber.log.Timber.w("IndexOutOfBoundsException");
                                    }
                                }
                            }
                        }, 250);
                    }
                }
            });
        }
    }
}
