/*
 * Lists historical weather entries under a single header row in a RecyclerView. Position 0 is the
 * header and shows a date label from the first entry; each later position p shows entry p-1 with
 * its year, forecast icon, temperature and wind. The list is given through setHistory and stored
 * as the same object; clearHistory empties it and drops it. onAttachedToRecyclerView captures the
 * layout manager that scrollToTop uses.
 */
package se.jalrerex.climendo.adapter;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import se.jalrerex.climendo.helper.PreferenceStore;
import se.jalrerex.climendo.helper.WeatherViews;
import se.jalrerex.climendo.model.HistoryData;
import se.jalrerex.climendo_basic.R;

public class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<HistoryData> history;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private final PreferenceStore settings;

    public HistoryAdapter(Context context) {
        this.context = context;
        settings = new PreferenceStore(context);
    }

    private class HistoryHeaderHolder extends RecyclerView.ViewHolder {
        public TextView historicalDateView;

        public HistoryHeaderHolder(View view) {
            super(view);
            historicalDateView = view.findViewById(R.id.historical_date_time);
        }
    }

    private class HistoryItemHolder extends RecyclerView.ViewHolder {
        public TextView dateTimeView;
        public ImageView forecastIcon;
        public TextView temperatureView;
        public TextView windView;

        public HistoryItemHolder(View view) {
            super(view);
            dateTimeView = view.findViewById(R.id.date_time);
            forecastIcon = view.findViewById(R.id.forecast);
            temperatureView = view.findViewById(R.id.temperature);
            windView = view.findViewById(R.id.wind);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case 1:
                holder = new HistoryHeaderHolder(inflater.inflate(R.layout.statistics_historical_header, viewGroup, false));
                break;
            case 2:
                holder = new HistoryItemHolder(inflater.inflate(R.layout.statistics_historical_item, viewGroup, false));
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Binding switches on the holder's own view type, which getItemViewType sets from the
        // position.
        if (holder.getItemViewType() == 1) {
            HistoryHeaderHolder headerHolder = (HistoryHeaderHolder) holder;
            if (history != null && history.size() > 0) {
                // The header reads entry 0, the same entry that position 1 shows, so the header's
                // date comes from the first entry.
                HistoryData data = history.get(position);
                if (data != null) {
                    headerHolder.historicalDateView.setText(WeatherViews.formatDateLabel(context, data.getDateTime(), settings));
                }
            }
        } else if (holder.getItemViewType() == 2) {
            if (history != null && history.size() > 0) {
                // Entries are shifted by one for the header: position 3 shows history.get(2).
                HistoryData data = history.get(position - 1);
                if (data != null) {
                    HistoryItemHolder itemHolder = (HistoryItemHolder) holder;
                    // The row shows only the year of the entry's date; the header carries the full
                    // date label.
                    itemHolder.dateTimeView.setText(WeatherViews.yearOf(data.getDateTime()));
                    // A null forecast or the code "0" gets a transparent image, so a recycled row
                    // does not keep an old icon.
                    if (data.getForecast() != null && (data.getForecast() != null && !data.getForecast().equalsIgnoreCase("0"))) {
                        WeatherViews.setForecastImage(context, itemHolder.forecastIcon, data.getForecast());
                    } else {
                        itemHolder.forecastIcon.setImageResource(R.drawable.transparent);
                    }
                    if (data.getTemperature() != null) {
                        WeatherViews.showTemperature(itemHolder.temperatureView, data.getTemperature(), settings, 2);
                    } else {
                        // A dash replaces a missing temperature, again so a recycled row shows no
                        // stale value.
                        itemHolder.temperatureView.setText("-");
                    }
                    WeatherViews.showWindDirectionEnd(context, itemHolder.windView, data.getWindDirection(), data.getWindSpeed(), settings);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the header. An empty list still gives 1, a header with no text set,
        // while a null list gives no rows.
        return (history == null) ? 0 : history.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 1 : 2;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
        layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
    }

    public void scrollToTop() {
        // Falls back to the stored RecyclerView's layout manager, which needs
        // onAttachedToRecyclerView to have run first.
        if (layoutManager == null) {
            layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        }
        // Puts the header at the very top with zero offset.
        layoutManager.scrollToPositionWithOffset(0, 0);
    }

    /**
     * No change notification is sent here.
     */
    public void setHistory(List<HistoryData> history) {
        this.history = history;
    }


    public void clearHistory() {
        // Clearing first also empties the list the caller passed to setHistory, since it is the
        // same object.
        if (history != null) {
            history.clear();
        }
        history = null;
    }
}
