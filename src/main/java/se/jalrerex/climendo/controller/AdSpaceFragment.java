/*
 * Shows a web page in a WebView whose address is fetched from AdSpaceService when the fragment is
 * created. The address may arrive before or after the view exists. The subscriber loads it at once
 * if the WebView is already there, and onResume loads the stored address each time the screen
 * comes back. LoggingWebViewClient keeps http and https links inside the WebView, hands tel and
 * mailto links to other apps and drops every other scheme. ProgressWebChromeClient drives the
 * progress bar from the page's load progress. onDestroy disposes the fetch and destroys the
 * WebView.
 */
package se.jalrerex.climendo.controller;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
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
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import se.jalrerex.climendo.helper.WeatherViews;
import se.jalrerex.climendo.service.AdSpaceService;
import se.jalrerex.climendo_basic.R;
import timber.log.Timber;

public class AdSpaceFragment extends AbstractForecastFragment {

    public static final String KEY_PREFIX = "c";
    private MaterialProgressBar progressBar;
    /**
     * Handle of the pending URL fetch. loadAdUrl replaces it, and onDestroy disposes it.
     */
    private Disposable subscription;

    private class LoggingWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true tells the WebView the app handled the link, so for tel, mailto and
            // every other scheme the page does not navigate.
            Timber.i("shouldOverrideUrlLoading: " + url);
            if (url.startsWith("http:") || url.startsWith("https:")) {
                return false; // Let the WebView load the page

            } else if (url.startsWith("tel:")) {
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call.
                Intent call    = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                // A device without a dialer has no app for the intent; the link then does nothing.
                try {
                    startActivity(call);
                } catch (ActivityNotFoundException e) {
                    Timber.w(e);
                }
                return true;

            } else if (url.startsWith("mailto:")) {
                // ACTION_SENDTO with a mailto URI is offered only to apps that handle that scheme.
                // The chooser is given an empty title.
                Intent email   = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                startActivity(Intent.createChooser(email, ""));
                return true;
            } else {
                return true; // Do nothing
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Timber.i("onPageStarted: " + url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Timber.i("onPageFinished: " + url);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The base WebViewClient cancels a load that has an SSL error, so the bar is hidden
            // here instead of waiting for progress to reach 100.
            super.onReceivedSslError(view, handler, error);
            Timber.i("onReceivedSslError");
            if (progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            Timber.i("onReceivedError");
            if (progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            Timber.i("onLoadResource: " + url);
        }
    }

    private class ProgressWebChromeClient extends WebChromeClient {
        public void onProgressChanged(WebView view, int progress) {
            // The bar comes back when a new load reports under 100 after being hidden, and it
            // hides at 100. For example, reports of 10, 60 and 100 show the bar, move it, then
            // hide it.
            if (progress < 100 && progressBar.getVisibility() == View.GONE) {
                progressBar.setVisibility(View.VISIBLE);
            }
            progressBar.setProgress(progress);
            if (progress == 100) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    private WebView webView;

    private String adUrl;

    public static AdSpaceFragment newInstance() {
        return new AdSpaceFragment();
    }

    public static String getKeyPrefix() {return KEY_PREFIX; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fetch starts before any view exists. The result is kept in adUrl so the WebView can
        // load it later.
        loadAdUrl();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.free_ad_space_webview, container, false);

        webView = rootView.findViewById(R.id.webView);
        configureWebView();

        // Set up action bar with custom layout
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        activity.setSupportActionBar(toolbar);
        assert activity.getSupportActionBar() != null;
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        activity.getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView title = rootView.findViewById(R.id.toolbar_title);
        title.setText(R.string.climendo_heartbeat);

        // The WebView clients use this bar; it is bound after configureWebView, before any page is
        // loaded in onResume.
        progressBar = rootView.findViewById(R.id.progress_bar);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Timber.i("onResume");

        tracker.setScreenName("free_ad_space");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // adUrl is null until the fetch succeeds; if it arrives later, the subscriber loads it
        // itself. Every resume reloads the page.
        if (adUrl != null) {
            webView.loadUrl(adUrl);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        WeatherViews.disposeQuietly(subscription);
        // webView is null when onCreateView never ran.
        if (webView != null) {
            webView.destroy();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {
        webView.setWebViewClient(new LoggingWebViewClient());
        webView.setWebChromeClient(new ProgressWebChromeClient());
        // JavaScript, DOM storage and database storage let the page run scripts and keep data.
        // Wide viewport with overview mode fits the page width to the screen.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        // LOAD_CACHE_ELSE_NETWORK uses a cached copy even when it has expired and goes to the
        // network only when there is none.
        webView.getSettings().setAppCachePath(activity.getCacheDir().getAbsolutePath());
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);

        // Mixed-content settings exist only from Lollipop. NEVER_ALLOW blocks http resources on an
        // https page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
    }

    private void loadAdUrl() {
        // Disposes any earlier fetch, so only the latest result can set adUrl.
        WeatherViews.disposeQuietly(subscription);
        subscription = new AdSpaceService()
                .getFreeAdsUrl()
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String adUrl) throws Exception {
                        // A null URL is ignored, and any earlier value is kept.
                        if (adUrl != null) {
                            AdSpaceFragment.this.adUrl = adUrl;
                            // webView is still null if the result comes before onCreateView;
                            // onResume then loads the stored URL.
                            if (webView != null) {
                                webView.loadUrl(AdSpaceFragment.this.adUrl);
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(final Throwable throwable) throws Exception {
                        // Failures are only logged. adUrl keeps its earlier value, so with no
                        // earlier value onResume loads nothing.
                        Timber.e(throwable);
                    }
                });
    }

}
