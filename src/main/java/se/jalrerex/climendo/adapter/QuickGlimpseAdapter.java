/*
 * Builds one summary row per day from a list of period forecasts and shows the rows in a
 * RecyclerView with one day selectable. setForecasts groups consecutive entries by date into
 * QuickGlimpse items that hold the day's lowest and highest temperature, its weekday label and the
 * forecast of its period-2 entry. bindGlimpse draws them and highlights the row at selectedIndex.
 * Tapping another row updates selectedIndex and reports it to the SelectionListener and then the
 * SelectionObserver. The RecyclerView must reach the adapter through setRecyclerView or
 * attachment, with a LinearLayoutManager, before addScrollListener; the scroll listener rebinds
 * all rows when the first or last visible position changes.
 */
package se.jalrerex.climendo.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.jalrerex.climendo.helper.PreferenceStore;
import se.jalrerex.climendo.helper.WeatherViews;
import se.jalrerex.climendo.model.Forecast;
import se.jalrerex.climendo.model.ForecastData;
import se.jalrerex.climendo.model.QuickGlimpse;
import se.jalrerex.climendo_basic.R;

public class QuickGlimpseAdapter extends RecyclerView.Adapter {

    public interface SelectionListener {
        void onGlimpseSelected(View v, int index);
    }

    public interface SelectionObserver {
        void onSelectionChanged(View v, int index);
    }

    /**
     * Each adapter holds its own listener and observer, so a destroyed screen's are not kept.
     */
    private SelectionListener selectionListener;
    private SelectionObserver selectionObserver;

    private static int DIRECTION_FORWARD = 1;
    private static int DIRECTION_BACKWARD = 2;

    public class GlimpseViewHolder extends RecyclerView.ViewHolder {
        public TextView dayView;
        public ImageView iconView;
        public TextView highTempView;
        public TextView lowTempView;
        public RelativeLayout rootLayout;

        public GlimpseViewHolder(View itemView) {
            super(itemView);
            dayView = itemView.findViewById(R.id.day_in_week);
            iconView = itemView.findViewById(R.id.weather_summary);
            highTempView = itemView.findViewById(R.id.highest_temp);
            lowTempView = itemView.findViewById(R.id.lowest_temp);
            rootLayout = itemView.findViewById(R.id.quick_glimpse_root_layout);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks do nothing without a listener, and tapping the already-selected row
                    // does nothing. The new index is stored before either callback runs, and
                    // nothing is rebound here, so the highlight moves on the next bind, such as
                    // one from refresh().
                    if (selectionListener != null) {
                        int i = getLayoutPosition();
                        if (i != selectedIndex) {
                            selectedIndex = i;
                            selectionListener.onGlimpseSelected(itemView, selectedIndex);
                            selectionObserver.onSelectionChanged(itemView, selectedIndex);
                        }
                    }
                }
            });
        }

    }

    private final Context context;
    private final Typeface semiboldFont;
    private final Typeface regularFont;

    private List<QuickGlimpse> glimpses;
    /**
     * The row drawn as selected; it starts at 0 and changes through taps or setSelectedIndex.
     */
    private int selectedIndex = 0;
    private boolean selectable = false;
    private int anchorIndex = selectedIndex;
    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    // scrolling control
    private int firstVisiblePosition = RecyclerView.NO_POSITION;
    private int cachedPosition = RecyclerView.NO_POSITION;
    /**
     * Holds, together with firstVisiblePosition, the last seen visible positions. Starting at
     * NO_POSITION makes the first scroll callback rebind.
     */
    private int lastVisiblePosition = RecyclerView.NO_POSITION;
    private int scrollDirection = DIRECTION_FORWARD;
    /**
     * Read in onAttachedToRecyclerView to restore the scroll; both start at 0, the top of the
     * list.
     */
    private int savedFirstPosition;
    private int savedScrollOffset;
    private int totalScrollX;
    private PreferenceStore unitSettings;
    private int pendingPosition = RecyclerView.NO_POSITION;

    /**
     * Creates a new Quick Glimpse adapter for a RecyclerView
     * @param context the context of the current scope
     */
    public QuickGlimpseAdapter(Context context) {
        this.context = context;
        this.unitSettings = new PreferenceStore(context);
        // Both fonts are loaded once here, and bindGlimpse switches between them to mark the
        // selected day.
        this.semiboldFont = ResourcesCompat.getFont(this.context, R.font.open_sans_semibold);
        this.regularFont = ResourcesCompat.getFont(this.context, R.font.open_sans_regular);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createGlimpseViewHolder(parent, viewType);
    }

    public GlimpseViewHolder createGlimpseViewHolder(ViewGroup parent, int viewType) {
        GlimpseViewHolder holder = new GlimpseViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.quick_glimpse_item, parent, false));
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindGlimpse((GlimpseViewHolder) holder, position);
    }

    /**
     * getItemCount returns 0 while glimpses is null, so no row is bound before setForecasts has
     * run.
     */
    public void bindGlimpse(GlimpseViewHolder holder, int position) {
        final QuickGlimpse data = glimpses.get(position);

        holder.dayView.setText(data.getDayInWeek());
        WeatherViews.showTemperature(holder.lowTempView, data.getLowestTemp(), unitSettings, 1);
        WeatherViews.showTemperature(holder.highTempView, data.getHighestTemp(), unitSettings, 1);

        holder.iconView.setImageDrawable(WeatherViews.forecastIcon(context, data.getForecast()));
        holder.rootLayout.setSelected(position == selectedIndex);

        // Only the day and the high temperature switch fonts; the low temperature is not restyled
        // here.
        if (position == selectedIndex) {
            holder.dayView.setTypeface(semiboldFont);
            holder.highTempView.setTypeface(semiboldFont);
        } else {
            holder.dayView.setTypeface(regularFont);
            holder.highTempView.setTypeface(regularFont);
        }
    }

    @Override
    public int getItemCount() {
        return glimpses == null ? 0 : glimpses.size();
    }

    /**
     * Takes the layout manager, which must be a LinearLayoutManager, and scrolls to the saved
     * position and offset.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
        this.layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        this.layoutManager.scrollToPositionWithOffset(savedFirstPosition, savedScrollOffset);
    }

    /**
     * Lets a caller supply the view and layout manager before attachment, so addScrollListener has
     * both.
     */
    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        this.layoutManager = (LinearLayoutManager) this.recyclerView.getLayoutManager();
    }

    public void addScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);
                // dx accumulates into totalScrollX, and a dx of 0 counts as backward. Each change
                // of the first or last visible position triggers a full rebind, so both may fire
                // in one callback.
                totalScrollX += dx;
                int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                layoutManager.findFirstCompletelyVisibleItemPosition();
                layoutManager.findLastCompletelyVisibleItemPosition();
                if (dx > 0) {
                    scrollDirection = DIRECTION_FORWARD;
                } else {
                    scrollDirection = DIRECTION_BACKWARD;
                }
                if (firstVisibleItemPosition != firstVisiblePosition) {
                    firstVisiblePosition = firstVisibleItemPosition;
                    notifyDataSetChanged();
                }
                if (lastVisibleItemPosition != lastVisiblePosition) {
                    lastVisiblePosition = lastVisibleItemPosition;
                    notifyDataSetChanged();
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
    }

    /**
     * The list must be mutable, since one entry is appended and removed again, which leaves the
     * caller's list as it was. Every non-null entry needs a forecast under the "Climendo" provider
     * key. No rows are notified here.
     */
    public void setForecasts(List<ForecastData> list) {

        if (glimpses == null) glimpses = new ArrayList<>();

        glimpses.clear();
        // An empty previousDate means no entry has been read yet, so the first entry never closes
        // a day.
        String previousDate = "";
        ArrayList<Integer> temp = new ArrayList<>();
        QuickGlimpse glimpse = new QuickGlimpse();

        // Dates A, A, B, B become A, A, B, B, A: the first B closes day A and the appended A
        // closes day B. When every entry has the same date, the appended copy never differs, so
        // that day is closed after the loop.
        if (list.size() > 0) {
            list.add(list.get(0)); // Temporary copy of the first entry so the last day gets added
        }

        for (ForecastData fd : list) {
            if (fd == null) continue;

            Forecast f = fd.getData().getProviders().get("Climendo");

            String currentDate =  fd.getData().getDay();
            // No-data forecasts take their date and period from the entry, so the period test
            // below can read them.
            if (f.getNoData()!= null && f.getNoData().equalsIgnoreCase("nodata")) {
                f.setForDate(currentDate);
                f.setForPeriodOfDay(String.valueOf(fd.getData().getPeriod()));
            }
            // Dates A, A, B with temperatures 1, 5, 3 are read as A, A, B, A. B closes day A with
            // low 1 and high 5, and the copy of A closes day B with low and high 3. The glimpse
            // that the copy opens is never added.
            if (!previousDate.isEmpty() && !previousDate.equalsIgnoreCase(currentDate)) {
                glimpse.setLowestTemp(extremeTemp(temp, 2));
                glimpse.setHighestTemp(extremeTemp(temp, 1));
                glimpses.add(glimpse);
                glimpse = new QuickGlimpse();
                temp.clear();
                if (f.getTemperature() != null) {
                    temp.add(f.getTemperature());
                }
            } else {
                if (f.getTemperature() != null) {
                    temp.add(f.getTemperature());
                }
            }
            // Set on the entry's own day, also the first entry after a date change.
            glimpse.setDay(currentDate);
            glimpse.setDayInWeek(WeatherViews.formatDateTime("yyyy-MM-dd", "E", currentDate, context));
            // Only a period-2 entry sets the day's forecast, and a later one on the same day
            // overrides it. getForPeriodOfDay must be non-null for every entry.
            if (f.getForPeriodOfDay().equalsIgnoreCase(String.valueOf(2))) {
                glimpse.setForecast(f.getForecast());
            }

            previousDate = currentDate;
        }
        // A non-empty previousDate means at least one non-null entry was read; when all dates are
        // equal, nothing was added inside the loop.
        if (glimpses.isEmpty() && !previousDate.isEmpty()) {
            glimpse.setLowestTemp(extremeTemp(temp, 2));
            glimpse.setHighestTemp(extremeTemp(temp, 1));
            glimpses.add(glimpse);
        }
        if (list.size() > 0) {
            list.remove(list.size() - 1); // Remove the temporary copy again
        }
    }

    /**
     * Rebinds every row; setForecasts and row taps do not notify the RecyclerView themselves.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Type 1 gives the maximum and any other type the minimum, so [3, 7, -1] yields 7 or -1. An
     * empty list returns 99999 rather than letting Collections.max or Collections.min throw
     * NoSuchElementException.
     */
    private int extremeTemp(List<Integer> tempList, int type) {
        if (tempList.size() == 0) return 99999;
        if (type == 1) { // Max
            return Collections.max(tempList);
        } else { // Min
            return Collections.min(tempList);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Stores the index without rebinding; the highlight moves on the next bind.
     */
    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public void setSelectionListener(SelectionListener listener) {
        this.selectionListener = listener;
    }

    public void setSelectionObserver(SelectionObserver observer) {
        this.selectionObserver = observer;
    }
}
