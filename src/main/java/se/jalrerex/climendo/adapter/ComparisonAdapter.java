/*
 * Shows one row per weather provider's forecast in a RecyclerView. The first row uses a larger
 * main layout, and two ad rows follow at the end when WeatherViews.shouldShowPrompt is true. The
 * constructor flattens the provider map into a list, stamping each Forecast with its provider key,
 * and appends two null placeholders for the ad rows. getItemViewType maps positions to four view
 * types, which onCreateViewHolder inflates and onBindViewHolder fills; the ad header reports taps
 * through AdListener. removeTrailingPlaceholders drops the last two entries so the list can shrink
 * back to forecasts only.
 */
package se.jalrerex.climendo.adapter;

import android.content.Context;
import android.support.percent.PercentRelativeLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.jalrerex.climendo.ads.AdMobContainer;
import se.jalrerex.climendo.helper.PreferenceStore;
import se.jalrerex.climendo.helper.WeatherViews;
import se.jalrerex.climendo.model.Forecast;
import se.jalrerex.climendo_basic.R;

public class ComparisonAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * Provider forecasts in map iteration order, followed by two null entries when the ad rows are
     * shown; binding dereferences an entry only for forecast types 1 and 2.
     */
    private List<Forecast> forecasts = new ArrayList<>();
    private PreferenceStore settings;

    public ComparisonAdapter(Context context, Map<String, Forecast> forecasts) {
        this.context = context;
        // Each Forecast from the map is changed in place: its provider is set to its key, so the
        // caller's objects carry the name afterwards.
        for (Map.Entry<String, Forecast> entry : forecasts.entrySet()) {
            Forecast forecast = entry.getValue();
            forecast.setProvider(entry.getKey());
            this.forecasts.add(forecast);
        }

        // The placeholders must come after every forecast, because getItemViewType finds the ad
        // rows by counting back from the end of the list.
        if (WeatherViews.shouldShowPrompt(this.context)) {
            this.forecasts.add(null); //ad header
            this.forecasts.add(null); //ad row
        }
        settings = new PreferenceStore(context);
    }

    /**
     * Holder for view type 1, the first forecast row. It looks up the same view ids as
     * NormalComparisonHolder from a different layout, and only this holder gets its probability
     * view filled.
     */
    public class MainComparisonHolder extends RecyclerView.ViewHolder {
        public TextView providerView;
        public TextView temperatureView;
        public TextView forecastView;
        public TextView windView;
        public TextView probabilityView;
        public LinearLayout noDataLayout;
        public TextView providerNoDataView;
        public PercentRelativeLayout rootLayout;

        public MainComparisonHolder(View view) {
            super(view);
            providerView = view.findViewById(R.id.provider);
            temperatureView = view.findViewById(R.id.temperature_label);
            forecastView = view.findViewById(R.id.forecast);
            windView = view.findViewById(R.id.wind);
            probabilityView = view.findViewById(R.id.probability);
            noDataLayout = view.findViewById(R.id.no_data);
            providerNoDataView = view.findViewById(R.id.provider_no_data);
            rootLayout = view.findViewById(R.id.comparison_root_layout);

            providerView.setSelected(true);
        }
    }

    public class NormalComparisonHolder extends RecyclerView.ViewHolder {
        public TextView providerView;
        public TextView temperatureView;
        public TextView forecastView;
        public TextView windView;
        public TextView probabilityView;
        public LinearLayout noDataLayout;
        public TextView providerNoDataView;
        public PercentRelativeLayout rootLayout;

        public NormalComparisonHolder(View view) {
            super(view);
            providerView = view.findViewById(R.id.provider);
            temperatureView = view.findViewById(R.id.temperature_label);
            forecastView = view.findViewById(R.id.forecast);
            windView = view.findViewById(R.id.wind);
            probabilityView = view.findViewById(R.id.probability);
            noDataLayout = view.findViewById(R.id.no_data);
            providerNoDataView = view.findViewById(R.id.provider_no_data);
            rootLayout = view.findViewById(R.id.comparison_root_layout);

            providerView.setSelected(true);
        }
    }

    /**
     * Receives taps on the ad header; it is set through setListener and read when a bound header
     * is clicked.
     */
    private AdListener listener;

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case 1:
                holder = new MainComparisonHolder(inflater.inflate(R.layout.comparison_item_main_relative, viewGroup, false));
                break;
            case 2:
                holder = new NormalComparisonHolder(inflater.inflate(R.layout.comparison_item_normal_relative, viewGroup, false));
                break;
            case 3:
                holder = new AdMobContainer.AdHeaderRowViewHolder(inflater.inflate(R.layout.admob_header, viewGroup, false));
                break;
            case 4:
                // Only one ad row holder is kept: creating a new one first destroys the previous
                // holder's ad view, and the new holder is then stored in admobHolder.
                if (null != admobHolder) {
                    admobHolder.adView.destroy();
                }
                // The row holder is an inner class, so it is built from a fresh AdMobContainer
                // instance for this context.
                admobHolder = new AdMobContainer(context).new AdMobRowViewHolder(inflater.inflate(R.layout.period_admob_row, viewGroup, false));
                holder = admobHolder;
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // For types 3 and 4 this reads a null placeholder, which is never dereferenced below.
        Forecast forecast = forecasts.get(position);

        switch (getItemViewType(position)) {
            case 1:
                MainComparisonHolder mainHolder = (MainComparisonHolder) holder;
                // A provider marked "nodata" shows only its name in the no-data layout. Both
                // visibilities are set in each branch because a recycled holder may still show the
                // other state.
                if ("nodata".equals(forecast.getNoData())) {
                    mainHolder.noDataLayout.setVisibility(View.VISIBLE);
                    mainHolder.rootLayout.setVisibility(View.INVISIBLE);
                    WeatherViews.showText(mainHolder.providerNoDataView, forecast.getProvider());
                    // Returning early leaves the detail views as they were; they stay hidden
                    // behind the invisible root layout.
                    return;
                } else {
                    mainHolder.noDataLayout.setVisibility(View.INVISIBLE);
                    mainHolder.rootLayout.setVisibility(View.VISIBLE);
                }
                WeatherViews.showText(mainHolder.providerView, forecast.getProvider());
                WeatherViews.showTemperature(mainHolder.temperatureView, forecast.getTemperature(), settings, 2);
                WeatherViews.showForecastIcon(context, mainHolder.forecastView, forecast.getForecast());
                // Precipitation is written into the same view as the forecast icon.
                WeatherViews.showPrecipitation(mainHolder.forecastView, forecast.getPrecipitation(), settings);
                WeatherViews.showWindDirection(context, mainHolder.windView, forecast.getWindDirection(), forecast.getWindSpeed(), settings);
                // Probability is shown only in the main row; type 2 rows leave that view as
                // inflated.
                WeatherViews.showProbability(context, mainHolder.probabilityView, forecast.getProbability());
                break;
            case 2:
                NormalComparisonHolder normalHolder = (NormalComparisonHolder) holder;
                if ("nodata".equals(forecast.getNoData())) {
                    normalHolder.noDataLayout.setVisibility(View.VISIBLE);
                    normalHolder.rootLayout.setVisibility(View.INVISIBLE);
                    WeatherViews.showText(normalHolder.providerNoDataView, forecast.getProvider());
                    return;
                } else {
                    normalHolder.noDataLayout.setVisibility(View.INVISIBLE);
                    normalHolder.rootLayout.setVisibility(View.VISIBLE);
                }
                WeatherViews.showText(normalHolder.providerView, forecast.getProvider());
                WeatherViews.showTemperature(normalHolder.temperatureView, forecast.getTemperature(), settings, 2);
                WeatherViews.showForecastIcon(context, normalHolder.forecastView, forecast.getForecast());
                WeatherViews.showPrecipitation(normalHolder.forecastView, forecast.getPrecipitation(), settings);
                WeatherViews.showWindDirection(context, normalHolder.windView, forecast.getWindDirection(), forecast.getWindSpeed(), settings);
                break;
            case 3:
                ((AdMobContainer.AdHeaderRowViewHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onAdClicked();
                    }
                });
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        // Counts the two placeholders as well as the forecasts.
        return forecasts.size();
    }

    @Override
    public int getItemViewType(int position) {
        int type = 2;

        // Relies on shouldShowPrompt giving the same answer it gave at construction. For example,
        // with 4 forecasts plus 2 placeholders (size 6), position 0 is main, 1–3 are normal, 4 is
        // the ad header and 5 is the ad row. With no forecasts, position 0 is the ad header.
        if (WeatherViews.shouldShowPrompt(context)) {
            if (position == 0 && forecasts.get(position) != null) {
                type = 1;
            } else if (position == forecasts.size() - 2) {
                type = 3;
            } else if (position == forecasts.size() - 1) {
                type = 4;
            }
        } else {
            // Without ad rows, position 0 is the main row and every other position is a normal
            // row.
            if (position == 0) {
                type = 1;
            }
        }

        return type;
    }

    /**
     * Latest ad row holder, used by onCreateViewHolder to destroy its ad view before a replacement
     * is made; null until a type 4 row is first created.
     */
    public AdMobContainer.AdMobRowViewHolder admobHolder;

    /**
     * Removes the last two entries, the ad row and then the ad header, notifying each removal so
     * RecyclerView updates those positions. It removes whatever the last two entries are, so it
     * fits only a list that got the placeholders.
     */
    public void removeTrailingPlaceholders() {
        if (forecasts != null && forecasts.size() > 0) {
            int position = forecasts.size() - 1;
            forecasts.remove(position);
            notifyItemRemoved(position);
            // Recomputed after the first removal, so the second call removes the new last entry.
            position = forecasts.size() - 1;
            forecasts.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * Callback for taps on the ad header row.
     */
    public interface AdListener {
        void onAdClicked();
    }
}
