/*
 * Filters a list of hourly forecasts down to the hour in progress and later hours, stores them in
 * a LinkedHashMap keyed by their date-time string, and binds each entry to a RecyclerView row
 * through WeatherViews. Every position maps to the map's insertion order, so setData must run
 * before anything is bound, and getItemCount stays 0 until it does. When
 * WeatherViews.shouldShowPrompt is true, setData also wraps the data with an ad header and an ad
 * row at each end, and on API 14+ getItemViewType gives those four positions ad view types. Sticky
 * headers group rows by calendar day using getHeaderId and onBindHeaderViewHolder.
 * removeAdMobEntries strips the four ad keys again.
 */
package se.jalrerex.climendo.adapter;

import android.content.Context;
import android.os.Build;
import android.support.percent.PercentRelativeLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import net.danlew.android.joda.DateUtils;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import timber.log.Timber;
import se.jalrerex.climendo.ads.AdMobContainer;
import se.jalrerex.climendo.helper.PreferenceStore;
import se.jalrerex.climendo.helper.WeatherViews;
import se.jalrerex.climendo.model.HourlyData;
import se.jalrerex.climendo_basic.R;

/**
 * Adapter with data to show hourly data.
 * <p/>
 * Also passes the forecast ImageView over to WeatherViews for the forecast image and renders the rows
 * of information.
 * <p/>
 * Also implements the ViewHolder design pattern for the hourly layout (R.layout.hourly_item_relative).
 */
public class HourlyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> {

    /**
     * View types returned by getItemViewType; the hourly header type is only produced below API
     * 14, when a position equals headerPosition.
     */
    private static final int TYPE_HOURLY_DATA_HEADER = 1;
    private static final int TYPE_HOURLY_DATA_ROW = 2;
    private static final int TYPE_ADMOB_HEADER_ROW = 3;
    private static final int TYPE_ADMOB_ROW = 4;

    private final Context context;
    // Hourly data that should be shown
    private List<HourlyData> hourlyData;
    /**
     * Display order is insertion order. A repeated date-time key replaces the stored value but
     * keeps the position of its first insertion.
     */
    private LinkedHashMap<String, HourlyData> entries;
    // Receive user preferences
    private PreferenceStore settings;
    private DateTimeFormatter dateTimeFormatter;
    /**
     * -1 means no position is a header.
     */
    private int headerPosition = -1;
    /**
     * Set in the constructor to 0 on API 14+ and 1 below.
     */
    private int stickyMode = 1;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * The most recently created ad row holder, kept so its AdView can be destroyed when another ad
     * row is created.
     */
    private AdMobContainer.AdMobRowViewHolder admobRow;
    private ScrollToTopListener listener;

    /**
     * Constructor with the context specified.
     *
     * @param context The context
     */
    public HourlyAdapter(Context context) {
        this.context = context;
        hourlyData = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            stickyMode = 0;
        } else {
            stickyMode = 1;
        }
        settings = new PreferenceStore(context);
        // Parses keys of the form "yyyy-MM-dd HH:mm:ss" as local times in the device's default
        // time zone.
        dateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").
                withZone(DateTimeZone.forID(TimeZone.getDefault().getID()));
    }

    /**
     * Walks the map in order with i counting every entry, so the returned positions are indices in
     * the map as it stood before any removal. With ads at both ends of a 10-entry map it returns
     * [0, 1, 8, 9]. Key comparison ignores case.
     */
    public ArrayList<Integer> removeAdMobEntries() {
        ArrayList<Integer> entryPositions = new ArrayList<>();
        if (entries != null && entries.size() > 0) {
            int i = 0;
            for (Iterator<Map.Entry<String, HourlyData>> iterator = entries.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry<String, HourlyData> entry = iterator.next();
                if (entry.getKey().equalsIgnoreCase("keyAdMobHeader1") ||
                    entry.getKey().equalsIgnoreCase("keyAdMobRow1") ||
                    entry.getKey().equalsIgnoreCase("keyAdMobHeader2") ||
                    entry.getKey().equalsIgnoreCase("keyAdMobRow2")) {
                    // Removing through the iterator keeps the ongoing iteration valid.
                    iterator.remove();
                    entryPositions.add(i);
                }
                i++;
            }
        }
        return entryPositions;
    }

    /**
     * Method from RecyclerView.Adapter. Creates the view for the given view type.
     *
     * @see android.support.v7.widget.RecyclerView.Adapter
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;
        View v;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // A view type not listed here leaves vh null.
        switch (viewType) {
            case TYPE_HOURLY_DATA_ROW: {
                v = inflater.inflate(R.layout.hourly_item_relative, parent, false);
                vh = new HourlyViewHolder(v);
                break;
            }
            case TYPE_HOURLY_DATA_HEADER: {
                v = inflater.inflate(R.layout.hourly_list_header, parent, false);
                vh = new HeaderViewHolder(v);
                break;
            }
            case TYPE_ADMOB_HEADER_ROW: {
                v = inflater.inflate(R.layout.admob_header, parent, false);
                vh = new AdMobContainer.AdHeaderRowViewHolder(v);
                break;
            }
            case TYPE_ADMOB_ROW: {
                // Release the previous ad before creating a new one
                if (admobRow != null) admobRow.adView.destroy();
                v = inflater.inflate(R.layout.hourly_admob_row, parent, false);
                // Each ad row gets a fresh AdMobContainer, whose inner holder is built with the
                // qualified new syntax.
                admobRow = new AdMobContainer(context).new AdMobRowViewHolder(v);
                vh = admobRow;
                break;
            }
        }
        return vh;
    }

    /**
     * Method from RecyclerView.Adapter. Sets the data on the specified ViewHolder at the specified
     * position. Also sets the forecast image.
     *
     * @see android.support.v7.widget.RecyclerView.Adapter
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder.getItemViewType() == TYPE_HOURLY_DATA_ROW) {
            if (headerPosition != -1 && position > headerPosition) {
                int mode = stickyMode;
            }
            if (entries != null && entries.size() > 0) {
                HourlyViewHolder hourlyHolder = (HourlyViewHolder) holder;
                hourlyHolder.rootLayout.setVisibility(View.VISIBLE);
                hourlyHolder.noData.setVisibility(View.INVISIBLE);
                // toArray copies every value on each bind, so one bind costs time linear in the
                // entry count; position must be below entries.size().
                HourlyData data = (HourlyData) entries.values().toArray()[position];
                if (data != null) {
                    WeatherViews.showTime(context, hourlyHolder.time, data.getDateTime(), settings);
                    WeatherViews.showTemperature(hourlyHolder.temperature, data.getTemperature(), settings, 2);
                    WeatherViews.setForecastImage(context, hourlyHolder.forecast, data.getForecast());
                    WeatherViews.showPrecipitation(hourlyHolder.precipitation, data.getPrecipitation(), settings);
                    WeatherViews.showWindDirectionEnd(context, hourlyHolder.wind, data.getWindDirection(), data.getWindSpeed(), settings);
                } else {
                    Timber.d("hourly data is null");
                    hourlyHolder.rootLayout.setVisibility(View.INVISIBLE);
                }
            } else {
                // With no entries, the row hides its content and shows the no-data text instead.
                HourlyViewHolder hourlyHolder = (HourlyViewHolder) holder;
                hourlyHolder.rootLayout.setVisibility(View.INVISIBLE);
                hourlyHolder.noData.setVisibility(View.VISIBLE);
            }
        } else {
            if (holder.getItemViewType() == TYPE_HOURLY_DATA_HEADER) {

            } else if (holder.getItemViewType() == TYPE_ADMOB_HEADER_ROW) {
                AdMobContainer.AdHeaderRowViewHolder adHeaderRowViewHolder = (AdMobContainer.AdHeaderRowViewHolder) holder;
                // The ad header scrolls the list to the top through the listener, so setListener
                // must have been called before the header can be clicked.
                adHeaderRowViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onScrollToTop();
                    }
                });
            }
        }
    }

    /**
     * Method from RecyclerView.Adapter. Returns the number of items within the adapter's dataset.
     *
     * @see android.support.v7.widget.RecyclerView.Adapter
     */
    @Override
    public int getItemCount() {
        return entries == null ? 0 : entries.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (WeatherViews.shouldShowPrompt(context)) {
                // Example with 6 real hours plus 4 ads (size 10): positions 0 and 8 are ad
                // headers, 1 and 9 are ad rows, and 2 to 7 are hourly rows. This relies on setData
                // having placed the ads exactly at these four positions.
                if (position == 0 || position == entries.size() - 2) return TYPE_ADMOB_HEADER_ROW;
                if (position == 1 || position == entries.size() -1) return TYPE_ADMOB_ROW;
                return TYPE_HOURLY_DATA_ROW;
            } else {
                return TYPE_HOURLY_DATA_ROW;
            }
        } else {
            // Below API 14 no ad types are produced, and only headerPosition can yield a header
            // row.
            if(position == headerPosition) {
                return TYPE_HOURLY_DATA_HEADER;
            } else {
                return TYPE_HOURLY_DATA_ROW;
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        // The inflated header layout is itself the holder's itemView, and onBindHeaderViewHolder
        // casts it to TextView, so that layout's root must be a TextView.
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.hourly_list_header, parent, false)) {
        };
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewholder, final int position) {
        // Ad entries carry the date-time of a real entry, so they parse here like hourly rows.
        // Days other than today and tomorrow get a medium-style localized date.
        if (this.isToday(position)) {
            ((TextView) viewholder.itemView).setText(context.getString(R.string.today));
        } else if (this.isTomorrow(position)) {
            ((TextView) viewholder.itemView).setText(context.getString(R.string.tomorrow));
        } else {
            if (entries != null && entries.size() > 0) {
                HourlyData data = (HourlyData) entries.values().toArray()[position];
                LocalDateTime ldt = dateTimeFormatter.parseLocalDateTime(data.getDateTime());
                ((TextView) viewholder.itemView).setText(ldt.toString(DateTimeFormat.mediumDate()));
            }
        }
    }

    private boolean isToday(int position) {
        boolean isToday = false;
        if (entries != null && entries.size() > 0) {
            HourlyData data = (HourlyData) entries.values().toArray()[position];
            LocalDateTime ldt = dateTimeFormatter.parseLocalDateTime(data.getDateTime());
            // Compares the parsed local date with the current day.
            if (DateUtils.isToday(ldt)) isToday = true;
        }
        return isToday;
    }

    private boolean isTomorrow(int position) {
        boolean isTomorrow = false;
        if (entries != null && entries.size() > 0) {
            HourlyData data = (HourlyData) entries.values().toArray()[position];
            LocalDateTime ldt = dateTimeFormatter.parseLocalDateTime(data.getDateTime());
            // Shifting back one day turns tomorrow into today, so the existing today check detects
            // tomorrow.
            if (DateUtils.isToday(ldt.minusDays(1))) isTomorrow = true;
        }
        return isTomorrow;
    }

    @Override
    public long getHeaderId(int position) {
        long headerId = -1;
        // An empty map yields -1.
        if (entries != null && entries.size() == 0) return headerId;
        assert entries != null;
        String key = (String) entries.keySet().toArray()[position];
        // Ad keys fall through and return -1.
        if (key.equalsIgnoreCase("keyAdMobHeader1") || key.equalsIgnoreCase("keyAdMobRow1") || key.equalsIgnoreCase("keyAdMobHeader2") || key.equalsIgnoreCase("keyAdMobRow2"))  {

        } else {
            if (this.isToday(position)) {
                // Today and tomorrow use the fixed ids 100 and 200. Any other day uses the date
                // part of the key before the space, parsed to local midnight in epoch
                // milliseconds, so every hour of one day shares one header id.
                return 100;
            } else if (this.isTomorrow(position)) {
                return 200;
            }
            // One header per calendar day
            return LocalDateTime.parse(key.split(" ")[0]).toDate().getTime();
        }
        return headerId;
    }

    public void scrollToTop() {
        // recyclerView is only set in onAttachedToRecyclerView, so the adapter must be attached
        // before scrollToTop is called.
        if (layoutManager == null) layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        layoutManager.scrollToPositionWithOffset(0, 0);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
        // Caches the layout manager for scrollToTop; the cast requires a LinearLayoutManager.
        layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
    }

    /**
     * Set the hourly forecast data to present.
     *
     * @param data The hourly forecast data
     */
    public void setData(final List<HourlyData> data) {
        // Each call rebuilds entries from scratch; rows are read from entries, not from
        // hourlyData.
        this.hourlyData = data;
        entries = new LinkedHashMap<>();
        // The current time as a local time in the default zone, matching how the formatter reads
        // the keys.
        LocalDateTime current = new LocalDateTime(new Date(), DateTimeZone.forID(TimeZone.getDefault().getID()));
        Timber.d("current : %s", current.toString());
        for (int i = 0; i < data.size(); i++) {
            HourlyData hourly = data.get(i);
            String key = hourly.getDateTime();
            LocalDateTime date = dateTimeFormatter.parseLocalDateTime(key);
            // Keep future hours and the hour currently in progress
            if (date.isAfter(current) || (date.isBefore(current) && date.plusHours(1).isAfter(current))) {
                entries.put(key, hourly);
            }
        }

        if (WeatherViews.shouldShowPrompt(context)) {
            if (entries.size() > 0) {
                // The ad placeholders copy the first real entry's date-time so that header and
                // date lookups on their positions still parse.
                HourlyData first = new HourlyData();
                first.setDateTime((String) entries.keySet().toArray()[0]);
                WeatherViews.insertAt(entries, 0, "keyAdMobHeader1", first);
                WeatherViews.insertAt(entries, 1, "keyAdMobRow1", first);

                // Read after the two leading inserts, when the last key is still the last real
                // hour. The two trailing ads then go after it.
                HourlyData last = new HourlyData();
                last.setDateTime((String) entries.keySet().toArray()[entries.size() - 1]);
                WeatherViews.insertAt(entries, entries.size(), "keyAdMobHeader2", last);
                WeatherViews.insertAt(entries, entries.size() + 1, "keyAdMobRow2", last);
            }
        }
    }

    public void setListener(ScrollToTopListener listener) {
        this.listener = listener;
    }

    /**
     * Implemented by the owner of the list to react to taps on an ad header.
     */
    public interface ScrollToTopListener {
        void onScrollToTop();
    }

    /**
     * Holder for TYPE_HOURLY_DATA_HEADER rows, created in onCreateViewHolder.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {

        public TextView headerText;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            headerText = itemView.findViewById(R.id.hourly_header);
        }
    }


    /**
     * Holds the references to the layout components of an hourly row.
     */
    private class HourlyViewHolder extends RecyclerView.ViewHolder {

        public TextView time;

        public TextView temperature;

        public ImageView forecast;

        public TextView precipitation;

        public TextView wind;

        public TextView noData;

        public PercentRelativeLayout rootLayout;

        /**
         * Constructor holding all the references to the layout components
         *
         * @param v View of the hourly item layout
         */
        public HourlyViewHolder(View v) {
            super(v);

            // The lookups run once per inflated row, so binding only sets values on these cached
            // views.
            time = v.findViewById(R.id.time);
            temperature = v.findViewById(R.id.temperature_label);
            forecast = v.findViewById(R.id.forecast);
            precipitation = v.findViewById(R.id.precipitation);
            wind = v.findViewById(R.id.wind);
            noData = v.findViewById(R.id.no_data);
            rootLayout = v.findViewById(R.id.hourly_root_layout);
        }
    }
}
