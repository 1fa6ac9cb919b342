/*
 * Shows a day-grouped list of period forecasts in a RecyclerView with sticky date headers, and can
 * mix ad rows into it. setForecastData turns incoming ForecastData into three parallel lists
 * (forecasts, headerIds and forecastData). It drops periods that are over and, when the prompt is
 * shown, inserts pairs of ad slots at fixed positions. getItemViewType, getHeaderId, bindHeader
 * and the row click handler all read these lists by the same position, so the lists must stay
 * equal in length and aligned; removeEmptySlots takes the inserted pairs back out of all three.
 * Row and ad taps go to one static ForecastListener.
 */
package se.jalrerex.climendo.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.support.percent.PercentRelativeLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.danlew.android.joda.DateUtils;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

import timber.log.Timber;

import se.jalrerex.climendo.ads.AdMobContainer;
import se.jalrerex.climendo.helper.PreferenceStore;
import se.jalrerex.climendo.helper.WeatherViews;
import se.jalrerex.climendo.model.Forecast;
import se.jalrerex.climendo.model.ForecastData;
import se.jalrerex.climendo.model.HeaderForecast;
import se.jalrerex.climendo.model.PeriodForecast;
import se.jalrerex.climendo_basic.R;

public class ForecastAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> {
    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder; each value must stay distinct.
     */
    private static final int ITEM_HEADER = 2;
    private static final int ITEM_TYPE_QUICK_GLIMPSE = 3;
    private static final int ITEM_TYPE_AD = 4;
    private static final int ITEM_TYPE_FORECAST = 1;
    private static final int ITEM_TYPE_FREE_HEADER = 6;
    private static final int ITEM_TYPE_FREE_WEBVIEW = 7;
    private static final int ITEM_TYPE_FREE_ROW = 5;

    /**
     * Static, so setListener on any instance replaces the listener for every ForecastAdapter; it
     * may be null until set.
     */
    private static ForecastListener listener;

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * A LinkedHashMap keeps insertion order, so days would come out in the order they were added.
     */
    private Map<String, List<PeriodForecast>> forecastsByDay;
    private HeaderForecast headerForecast;
    private Context context;
    private PreferenceStore settings;
    private RecyclerView quickGlimpseView;
    private QuickGlimpseAdapter quickGlimpseAdapter;
    /**
     * One entry per list position, the inserted placeholder forecasts included; getItemCount is
     * based on its size.
     */
    private List<Forecast> forecasts;
    /**
     * Parallel to forecasts: the sticky-header group id for each position, counting up from 0 per
     * new date, with fixed ids on inserted ad pairs.
     */
    private List<Integer> headerIds;
    /**
     * Parallel to forecasts after setForecastData; inserted ad slots hold null here, which is how
     * removeEmptySlots and getDataAt recognise them.
     */
    private List<ForecastData> forecastData;
    /**
     * Number of periods skipped as outdated in the last setForecastData; it shifts every fixed ad
     * slot position left by that count.
     */
    private int adOffset = 0;
    private AdMobContainer.AdMobRowViewHolder adHolder;
    private String adUrl;
    /**
     * Constant true, so the null check on incoming entries in setForecastData never runs.
     */
    private static final boolean assertionsOff = true;

    /**
     * Starts with empty lists so getItemCount and getHeaderId return 0 and -1 before any data is
     * set.
     */
    public ForecastAdapter(Context context) {
        this.context = context;
        forecastsByDay = new LinkedHashMap<>();
        headerForecast = new HeaderForecast();
        settings = new PreferenceStore(context);
        forecasts = new ArrayList<>();
        headerIds = new ArrayList<>();
        forecastData = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Returns null for a type not listed, which RecyclerView does not accept, so
        // getItemViewType must only return these values.
        switch (viewType) {
            case ITEM_TYPE_FORECAST:
                return new ForecastViewHolder(inflater.inflate(R.layout.period_forecast_item_relative, parent, false));
            case ITEM_HEADER:
                return new HeaderViewHolder(inflater.inflate(R.layout.period_forecast_header, parent, false));
            case ITEM_TYPE_QUICK_GLIMPSE:
                return new QuickGlimpseViewHolder(inflater.inflate(R.layout.quick_glimpse_view, parent, false));
            case ITEM_TYPE_AD:
                return new AdMobContainer.AdHeaderRowViewHolder(inflater.inflate(R.layout.admob_header, parent, false));
            case ITEM_TYPE_FREE_ROW:
                // Only one ad row holder is kept; its ad view is destroyed before a new row is
                // built so the old ad does not stay alive after the reference is lost.
                if (adHolder != null) {
                    adHolder.adView.destroy();
                }
                AdMobContainer container = new AdMobContainer(context);
                adHolder = container.new AdMobRowViewHolder(inflater.inflate(R.layout.period_admob_row, parent, false));
                return adHolder;
            case ITEM_TYPE_FREE_HEADER:
                return new AdHeaderViewHolder(inflater.inflate(R.layout.period_list_free_ad_space_header, parent, false));
            case ITEM_TYPE_FREE_WEBVIEW:
                return new FreeAdWebViewHolder(inflater.inflate(R.layout.period_list_free_ad_space_row, parent, false));
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final int itemViewType = holder.getItemViewType();
        switch (itemViewType) {
            case ITEM_TYPE_FORECAST:
                final Forecast forecast = forecasts.get(position);
                final ForecastViewHolder forecastViewHolder = (ForecastViewHolder) holder;
                // A case-insensitive "nodata" marker hides the period content and shows the
                // no-data label in its place.
                if (forecast.getNoData() != null && forecast.getNoData().equalsIgnoreCase("nodata")) {
                    forecastViewHolder.noDataLabel.setVisibility(View.VISIBLE);
                    forecastViewHolder.rootLayout.setVisibility(View.INVISIBLE);
                    forecastViewHolder.arrowIcon.setVisibility(View.INVISIBLE);
                } else {
                    // Rows without an id, such as the blank Forecast objects inserted as ad
                    // placeholders, get their content and arrow hidden.
                    if (forecast.getId() != null) {
                        forecastViewHolder.noDataLabel.setVisibility(View.INVISIBLE);
                        forecastViewHolder.rootLayout.setVisibility(View.VISIBLE);

                        WeatherViews.showHour(forecastViewHolder.periodLabel, forecast.getForPeriodOfDay(), settings);
                        WeatherViews.showTemperature(forecastViewHolder.temperatureLabel, forecast.getTemperature(), settings, 2);

                        WeatherViews.showForecastIcon(context, forecastViewHolder.forecastLabel, forecast.getForecast());

                        WeatherViews.showPrecipitation(forecastViewHolder.forecastLabel, forecast.getPrecipitation(), settings);

                        WeatherViews.showWindDirection(context, forecastViewHolder.windLabel, forecast.getWindDirection(), forecast.getWindSpeed(), settings);
                        WeatherViews.showProbability(context, forecastViewHolder.probabilityLabel, forecast.getProbability());

                        // The arrow doubles as the click gate: ForecastViewHolder only reports a
                        // click while the arrow is shown.
                        if (forecast.isComparisonAllowed()) {
                            forecastViewHolder.arrowIcon.setVisibility(View.VISIBLE);
                        } else {
                            forecastViewHolder.arrowIcon.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        forecastViewHolder.rootLayout.setVisibility(View.INVISIBLE);
                        forecastViewHolder.arrowIcon.setVisibility(View.INVISIBLE);
                    }
                }
                break;
            case ITEM_HEADER:
                HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
                headerViewHolder.dateLabel.setText(headerForecast.getDate());
                headerViewHolder.sunriseLabel.setText(headerForecast.getSunriseTime());
                headerViewHolder.sunsetLabel.setText(headerForecast.getSunsetTime());
                break;
            case ITEM_TYPE_QUICK_GLIMPSE:
                QuickGlimpseViewHolder quickGlimpseViewHolder = (QuickGlimpseViewHolder) holder;
                // The nested horizontal list is wired up again on every bind, and its adapter is
                // told which RecyclerView it is in before the scroll listener is added.
                quickGlimpseView = quickGlimpseViewHolder.recyclerView;
                quickGlimpseView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
                quickGlimpseView.setAdapter(quickGlimpseAdapter);
                quickGlimpseView.setHasFixedSize(true);
                quickGlimpseView.setItemAnimator(null);
                quickGlimpseAdapter.setRecyclerView(quickGlimpseView);
                quickGlimpseAdapter.addScrollListener();
                break;
            case ITEM_TYPE_AD:
                AdMobContainer.AdHeaderRowViewHolder adHeader = (AdMobContainer.AdHeaderRowViewHolder) holder;
                adHeader.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onAdClicked();
                    }
                });
                break;
            case ITEM_TYPE_FREE_WEBVIEW:
                FreeAdWebViewHolder adViewHolder = (FreeAdWebViewHolder) holder;
                // Loads whatever adUrl holds at bind time; rebinding reloads the page.
                adViewHolder.webView.loadUrl(adUrl);
                break;
            default:
                break;
        }
    }

    @Override
    public long getHeaderId(int position) {
        // Returning -1 for an empty list keeps the sticky header code from indexing into
        // headerIds; otherwise the position must be within headerIds, which is as long as
        // forecasts.
        if (headerIds != null && headerIds.size() > 0) {
            return headerIds.get(position);
        }
        return -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        return createHeaderViewHolder(parent);
    }

    /**
     * Uses the same layout as the in-list header row, so the sticky header and the ITEM_HEADER row
     * share the view ids HeaderViewHolder looks up.
     */
    public HeaderViewHolder createHeaderViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.period_forecast_header, parent, false);
        return new HeaderViewHolder(view) {

        };
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHeader((HeaderViewHolder) holder, position);
    }

    /**
     * The sticky header text comes from the forecast at that position, which is why the inserted
     * ad placeholders copy a formatted date from a real row.
     */
    public void bindHeader(HeaderViewHolder holder, int position) {
        if (forecasts != null && forecasts.size() > 0) {
            holder.dateLabel.setText(forecasts.get(position).getFormattedDate());
        } else {
            Timber.w(position + " is null");
            holder.dateLabel.setText("");
        }
    }

    /**
     * Sets up the WebView once per holder; loading happens in onBindViewHolder.
     */
    private class FreeAdWebViewHolder extends RecyclerView.ViewHolder {
        private WebView webView;

        public FreeAdWebViewHolder(View view) {
            super(view);

            webView = view.findViewById(R.id.free_ad_space_webview);
            // ForecastWebViewClient keeps link navigation inside this WebView and logs page
            // events.
            webView.setWebViewClient(new ForecastWebViewClient());
            webView.setWebChromeClient(new WebChromeClient());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_INSET);
            webView.setHorizontalScrollBarEnabled(true);
            webView.setVerticalScrollBarEnabled(true);
            webView.getSettings().setUseWideViewPort(false);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setAppCachePath(context.getCacheDir().getAbsolutePath());
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            webView.getSettings().setAppCacheEnabled(true);

            // Mixed content mode exists only from API 21; ALWAYS_ALLOW lets http resources load
            // inside an https page.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            }
        }
    }

    public class AdHeaderViewHolder extends RecyclerView.ViewHolder {
        public AdHeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView dateLabel;
        public TextView sunriseLabel;
        public TextView sunsetLabel;

        public HeaderViewHolder(View view) {
            super(view);

            dateLabel = view.findViewById(R.id.today_label);
            sunriseLabel = view.findViewById(R.id.sunrise_label);
            sunsetLabel = view.findViewById(R.id.sunset_label);
        }
    }

    public static class QuickGlimpseViewHolder extends RecyclerView.ViewHolder{
        public RecyclerView recyclerView;

        public QuickGlimpseViewHolder(View view) {
            super(view);

            recyclerView = view.findViewById(R.id.quick_glimpse);
        }
    }

    public class ForecastViewHolder extends RecyclerView.ViewHolder {
        public TextView periodLabel;
        public TextView temperatureLabel;
        public TextView forecastLabel;
        public TextView windLabel;
        public TextView probabilityLabel;
        public TextView noDataLabel;
        public PercentRelativeLayout rootLayout;
        public ImageView arrowIcon;

        public ForecastViewHolder(View view) {
            super(view);

            periodLabel = view.findViewById(R.id.period_label);
            temperatureLabel = view.findViewById(R.id.temperature_label);
            forecastLabel = view.findViewById(R.id.forecast);
            windLabel = view.findViewById(R.id.wind);
            probabilityLabel = view.findViewById(R.id.probability);
            noDataLabel = view.findViewById(R.id.no_data);
            rootLayout = view.findViewById(R.id.period_root_layout);
            arrowIcon = view.findViewById(R.id.right_arrow);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // isShown is true only when the arrow and all its ancestors are visible, which
                    // onBindViewHolder sets from isComparisonAllowed.
                    if (arrowIcon.isShown()) {
                        if (listener != null) {
                            // The layout position indexes forecastData, which stays aligned with
                            // forecasts; for an ad slot or an index past the end, getDataAt
                            // returns null and the listener gets null.
                            int layoutPosition = getLayoutPosition();
                            ForecastData.Data d = getDataAt(layoutPosition);
                            listener.onForecastClicked(d);
                        }
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Counts the inserted ad placeholders too, since they are real entries in forecasts.
        if (forecasts != null && forecasts.size() > 0) {
            return forecasts.size();
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Without the prompt every position is a plain forecast row, even the placeholder slots.
        if (WeatherViews.shouldShowPrompt(context)) {
            // each inserted slot pair is an ad header followed by an ad row
            // The first day's pair is left out when all four of its periods are over.
            if (position == 4 - adOffset && adOffset < 4 || position == 30 - adOffset || position == headerIds.size() - 2) {
                return ITEM_TYPE_AD;
            } else if (position == 5 - adOffset && adOffset < 4 || position == 31 - adOffset || position == headerIds.size() - 1) {
                return ITEM_TYPE_FREE_ROW;
            }
        }
        return ITEM_TYPE_FORECAST;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        this.recyclerView = recyclerView;
        // The cast requires the RecyclerView to use a LinearLayoutManager, or a ClassCastException
        // is thrown here.
        layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
    }

    private ForecastData.Data getDataAt(int position) {
        // Returns null for positions past the end and for the null entries that mark ad slots.
        if (forecastData != null && position < forecastData.size()) {
            ForecastData forecastData = this.forecastData.get(position);

            if (forecastData != null) {
                return forecastData.getData();
            }
        }

        return null;
    }

    public void setForecastData(List<ForecastData> forecastData) {
        // The old list is cleared before the reference is swapped; the caller's list is then kept
        // and changed in place by the removal and insertions below.
        this.forecastData.clear();
        this.forecastData = forecastData;

        // Midnight at the start of tomorrow and of the day after, used to tell whether a parsed
        // day falls on tomorrow.
        LocalDateTime tomorrowDate = new LocalDateTime().plusDays(1).millisOfDay().withMinimumValue();
        LocalDateTime afterTomorrowDate = new LocalDateTime().plusDays(2).millisOfDay().withMinimumValue();

        forecasts.clear();
        adOffset = 0;
        for (ForecastData fd : forecastData) {
            if (!assertionsOff) {
                if (fd == null) {
                    throw new AssertionError();
                }
            }
            // Reads only the provider entry under that fixed key; a missing entry gives null and
            // the next line throws.
            Forecast forecast = fd.getData().getProviders().get("Climendo");
            String day = fd.getData().getDay();

            // No-data entries get their date and period copied from the wrapper, so the outdated
            // check and the header grouping below still have values to use.
            if (forecast.getNoData() != null && forecast.getNoData().equalsIgnoreCase("nodata")) {
                forecast.setForDate(day);
                forecast.setForPeriodOfDay(String.valueOf(fd.getData().getPeriod()));
            }

            String formattedDate = WeatherViews.formatDateTime("yyyy-MM-dd", "EEEE, MMM d", day, context);
            LocalDateTime date = DateTimeFormat.forPattern("yyyy-MM-dd").parseLocalDateTime(day);

            if (DateUtils.isToday(date)) {
                // Everything up to the last comma is replaced by the "today" string, keeping the
                // comma and the rest; for example "Monday, Jan 5" becomes "Today, Jan 5".
                formattedDate = formattedDate.replaceFirst(".*(,.*)", context.getString(R.string.today) + "$1");
            } else if (date.isAfter(tomorrowDate) && date.isBefore(afterTomorrowDate) || date.isEqual(tomorrowDate)) {
                // Matches up to the last comma plus the one character after it, so "Tuesday, Jan
                // 6" becomes the tomorrow string followed by ", Jan 6".
                formattedDate = formattedDate.replaceFirst(".*(,.)", context.getString(R.string.tomorrow) + "$1");
            }
            forecast.setFormattedDate(formattedDate);

            if (WeatherViews.isWithinFourDays(day)) {
                forecast.setComparisonAllowed(true);
            } else {
                forecast.setComparisonAllowed(false);
            }

            // Outdated periods are left out of forecasts and counted, so positions shift left by
            // adOffset.
            if (WeatherViews.isOutdated(forecast.getForDate(), forecast.getForPeriodOfDay())) {
                adOffset++;
            } else {
                forecasts.add(forecast);
            }
        }

        headerIds.clear();
        String previousDate = "";
        int headerId = -1;
        // Each change of date starts a new group id; dates A, A, B give 0, 0, 1, and the first row
        // always gets 0 because it differs from the empty start value.
        for (Forecast f : forecasts) {
            if (!f.getForDate().equalsIgnoreCase(previousDate)) {
                headerId++;
            }
            previousDate = f.getForDate();
            headerIds.add(headerId);
        }

        if (adOffset > 0) {
            // Drops the first adOffset raw entries so forecastData lines up with forecasts by
            // index; this lines up only when the outdated periods are the leading ones.
            this.forecastData.subList(0, adOffset).clear();
        }

        if (WeatherViews.shouldShowPrompt(context)) {
            // After the assignment above, forecastData and this.forecastData are the same list.
            // This size and the ones below already reflect the subList removal and any pairs
            // inserted before them.
            // With four or more periods over, the first day is gone and so is its pair, which
            // getItemViewType leaves out too.
            if (forecastData.size() > 4 && adOffset < 4) {
                // a free spot for the first day
                Forecast first = new Forecast();
                // Example with adOffset 1: first copies the date of forecasts[2] and goes in at 3;
                // second reads index 3 - 0, which is again that same real row once first is in,
                // and goes in at 4.
                int firstDatePosition = 4 - adOffset - 1;
                first.setFormattedDate(forecasts.get(firstDatePosition).getFormattedDate());
                forecasts.add(4 - adOffset, first);

                Forecast second = new Forecast();
                int secondDatePosition = 5 - adOffset - 2;

                second.setFormattedDate(forecasts.get(secondDatePosition).getFormattedDate());
                forecasts.add(5 - adOffset, second);

                // Both slots of this pair take group id 0, so they scroll under the first day's
                // sticky header.
                headerIds.add(4 - adOffset, 0);
                headerIds.add(5 - adOffset, 0);

                this.forecastData.add(4 - adOffset, null);
                this.forecastData.add(5 - adOffset, null);
            }
            if (forecastData.size() > 30) {
                // a free spot for the seventh day
                Forecast first = new Forecast();
                // Same scheme as the first pair: both placeholders copy the date of the row just
                // before position 30 - adOffset.
                int firstDatePosition = 30 - adOffset - 1;
                first.setFormattedDate(forecasts.get(firstDatePosition).getFormattedDate());
                forecasts.add(30 - adOffset, first);

                Forecast second = new Forecast();
                int secondDatePosition = 31 - adOffset - 2;

                second.setFormattedDate(forecasts.get(secondDatePosition).getFormattedDate());
                forecasts.add(31 - adOffset, second);

                // This pair uses group id 6, the id of the day just before it when there are four
                // rows per day plus the first pair.
                headerIds.add(30 - adOffset, 6);
                headerIds.add(31 - adOffset, 6);

                this.forecastData.add(30 - adOffset, null);
                this.forecastData.add(31 - adOffset, null);
            }

            if (forecastData.size() > 0) {
                // a free spot for the final day
                Forecast first = new Forecast();
                // Appended at the end; first copies the last real row, and second reads size - 2
                // after first is added, which is that same real row.
                int firstDatePosition = forecasts.size() - 1;
                first.setFormattedDate(forecasts.get(firstDatePosition).getFormattedDate());
                forecasts.add(forecasts.size(), first);

                Forecast second = new Forecast();
                int secondDatePosition = forecasts.size() - 2;
                second.setFormattedDate(forecasts.get(secondDatePosition).getFormattedDate());
                forecasts.add(forecasts.size(), second);

                // The final pair gets group id 9, and getItemViewType finds it through
                // headerIds.size() - 2 and - 1.
                headerIds.add(headerIds.size(), 9);
                headerIds.add(headerIds.size(), 9);

                this.forecastData.add(this.forecastData.size(), null);
                this.forecastData.add(this.forecastData.size(), null);
            }
        }
    }

    public void refresh() {
        // Rebinds every row; it does not recompute anything, so setForecastData must run first for
        // new data to show.
        notifyDataSetChanged();
    }

    /**
     * Returns the index of the first row whose group id equals headerIndex, or 0 if no row has it.
     */
    public int getFirstPositionForHeader(int headerIndex) {
        for (Integer id : headerIds) {
            if (id == headerIndex) {
                // With ads shown, days 1 and 7 move the start back two rows, the size of one
                // inserted ad pair, so scrolling to them starts at the pair.
                if (WeatherViews.shouldShowPrompt(context) && (headerIndex == 1 || headerIndex == 7)) {
                    return headerIds.indexOf(id) - 2;
                }
                return headerIds.indexOf(id);
            }
        }
        return 0;
    }

    public List<Integer> getHeaderIds() {
        return headerIds;
    }

    /**
     * Each null in forecastData marks the first of an inserted pair; that slot and the one after
     * it are removed from all three lists together to keep them aligned.
     */
    public ArrayList<Integer> removeEmptySlots() {
        ArrayList<Integer> changes = new ArrayList<>();
        if (forecastData != null && forecastData.size() > 0) {
            if (forecasts != null && forecasts.size() > 0) {
                if (headerIds != null && headerIds.size() > 0) {
                    for (int i = 0; i < forecastData.size(); i++) {
                        if (forecastData.get(i) == null) {
                            Timber.d("remove: " + i);
                            // The recorded positions are indexes into the lists as they are after
                            // earlier removals, one pair at a time, for the caller to pass to item
                            // removal notifications.
                            changes.add(i);
                            changes.add(i + 1);
                            forecastData.remove(i);
                            forecastData.remove(i);
                            forecasts.remove(i);
                            forecasts.remove(i);
                            headerIds.remove(i);
                            headerIds.remove(i);
                        }
                    }
                }
            }
        }
        return changes;
    }

    private class ForecastWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loads every link in this same WebView and returns true so no outside app or browser
            // handles it.
            Timber.d("shouldOverrideUrlLoading()");
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Timber.d("onPageStarted()");
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Timber.d("onPageFinished");
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The default WebViewClient handling cancels the load on an SSL error; this override
            // only adds a log line.
            super.onReceivedSslError(view, handler, error);
            Timber.d("onReceivedSslError()");
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            Timber.d("onReceivedError()");
        }
    }

    public void setListener(ForecastListener listener) {
        // Writes the static field, so the last listener set wins across all adapter instances.
        this.listener = listener;
    }

    public interface ForecastListener {
        /**
         * Receives the raw data for a tapped period row, or null when no data lines up with that
         * position.
         */
        void onForecastClicked(ForecastData.Data forecast);
        /**
         * Called when the ad header row is tapped.
         */
        void onAdClicked();
    }
}
