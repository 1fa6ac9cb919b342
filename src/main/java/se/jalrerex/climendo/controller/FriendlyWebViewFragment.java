/*
 * Shows a web page whose address comes from AdSpaceService, and falls back to a bundled blank page
 * in assets if that fetch fails. Each resume reloads the stored address or fetches it if none has
 * arrived yet. A JavaScript bridge registered as "Collaboration" lets the page report button
 * clicks and load state, and native code answers by calling page functions through javascript:
 * URLs. Once a page is visible, or finished below Android M, a bundled script is read from assets
 * and injected into the page head. A chrome client drives the progress bar, and the view client
 * loads only http and https links inside the view.
 */
package se.jalrerex.climendo.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.analytics.HitBuilders;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import timber.log.Timber;

import java.io.IOException;
import java.io.InputStream;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import se.jalrerex.climendo.helper.WeatherViews;
import se.jalrerex.climendo.service.AdSpaceService;
import se.jalrerex.climendo_basic.R;

public class FriendlyWebViewFragment extends AbstractForecastFragment {

    private static final String keyPrefix = "g";
    public WebView webView;
    private MaterialProgressBar progressBar;
    /**
     * Address from the last successful fetch; once set, onResume reloads it instead of fetching
     * again.
     */
    private String url;
    /**
     * Pending address fetch; disposed before a new fetch starts and again in onDestroy.
     */
    private Disposable subscription;

    public static Fragment newInstance() {
        return new FriendlyWebViewFragment();
    }

    public static String getKeyPrefix() {
        return keyPrefix;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called, and the bottom navigation keeps the
        // previous fragment's items.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.friendly_webview, container, false);
        webView = view.findViewById(R.id.webView);
        // setupWebView uses webView, so it must run after the lookup above.
        setupWebView();

        progressBar = view.findViewById(R.id.progress_bar);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Fills the host activity's bottom navigation menu rather than the menu passed in; the
        // cast requires the host to be a MenuContentViewActivity, and clearing first stops another
        // fragment's items from piling up.
        Menu bottomNavMenu = ((MenuContentViewActivity) activity).getMenuView().getMenu();
        bottomNavMenu.clear();
        inflater.inflate(R.menu.menu_sub_menu_friendly, bottomNavMenu);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        // Page script reaches WebAppInterface as window.Collaboration, which works only because
        // JavaScript is enabled below.
        webView.addJavascriptInterface(new WebAppInterface(activity), "Collaboration");
        webView.setWebViewClient(new FriendlyWebViewClient());
        webView.setWebChromeClient(new ProgressChromeClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setAppCachePath(activity.getCacheDir().getAbsolutePath());
        // A cached copy is used whenever one exists, even if stale; the network is used only on a
        // cache miss.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);

        // The mixed-content setting exists only from Lollipop; older versions keep their default
        // behaviour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Timber.i("onResume");
        tracker.setScreenName("friendly");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        if (url != null) {
            webView.loadUrl(url);
        } else {
            fetchUrl();
        }
    }

    private void fetchUrl() {
        AdSpaceService adSpaceService = new AdSpaceService();
        // Disposing any earlier fetch stops two callbacks from racing to set url and load the
        // page.
        WeatherViews.disposeQuietly(subscription);
        subscription = adSpaceService.getFriendlyUrl().subscribe(new Consumer<String>() {
            @Override
            public void accept(String webViewUrl) throws Exception {
                // A null address is ignored, so the page stays as it is; the webView check covers
                // a result that arrives before onCreateView has run.
                if (webViewUrl != null) {
                    url = webViewUrl;
                    if (webView != null) {
                        webView.loadUrl(url);
                    }
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                Timber.e(throwable);
                if (webView != null) {
                    // The fallback page is local, and the bar is hidden in case the failed fetch
                    // left it showing.
                    webView.loadUrl("file:///android_asset/www/blank/friendly.html");

                    if (progressBar.getVisibility() == View.VISIBLE) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposed before the view is destroyed so a late callback can't load into a destroyed
        // WebView.
        WeatherViews.disposeQuietly(subscription);
        if (webView != null) {
            webView.destroy();
        }
    }

    /**
     * Reads the whole asset into memory and base64-encodes it without line breaks so it fits in
     * one single-quoted JavaScript string. The javascript: URL then decodes it with atob and
     * appends it to the head as a script element. IO errors are only printed, and the page is left
     * without the script.
     */
    public void isCreated(String url) {
        try {
            InputStream is = activity.getAssets().open(url);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            String encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);
            webView.loadUrl("javascript:(function() {" +
                    "var parent = document.getElementsByTagName('head').item(0);" +
                    "var script = document.createElement('script');" +
                    "script.type = 'text/javascript';" +
                    "script.innerHTML = window.atob('" + encoded + "');" +
                    "parent.appendChild(script)})()");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Methods called from page script on a bridge thread; each one posts to the WebView's thread
     * before touching views or the page.
     */
    public class WebAppInterface {
        Context context;

        WebAppInterface(Context c) {
            context = c;
        }

        /**
         * Shows a dialog the user cannot cancel. On OK, it hides the page's unlock button, logs an
         * event, disables and dismisses the prompt, and stores RESULT_OK with intent_remove_ads
         * set to true as the activity's result.
         */
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void buttonClicked(String text) {
            // The bridge calls in on a background thread, and a dialog is built and shown on
            // the main thread.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    new com.afollestad.materialdialogs.MaterialDialog.Builder(activity)
                            .content(R.string.app_is_ad_free_now)
                            .positiveText(android.R.string.ok)
                            .positiveColorRes(R.color.gray_shade_51)
                            .cancelable(false)
                            .onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                                    webView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            webView.loadUrl("javascript:hideButton('unlockButton')");

                                            tracker.send(new HitBuilders.EventBuilder()
                                                    .setCategory("Remove ADs")
                                                    .setAction("Unlock")
                                                    .setLabel("Friendly")
                                                    .build());

                                            WeatherViews.disablePrompt();
                                            WeatherViews.dismissPrompt();

                                            // Pass the result back to the activity.
                                            Intent result = new Intent();
                                            result.putExtra("intent_remove_ads", true);
                                            // setResult only records the result; the caller
                                            // receives it when the activity finishes.
                                            activity.setResult(Activity.RESULT_OK, result);
                                        }
                                    });
                                }
                            })
                            .show();
                }
            });
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void checkIsButtonLoaded() {
            // Waits 500 ms on the main thread and then asks the page to run its
            // checkButtonIsLoaded function.
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:checkButtonIsLoaded()");
                }
            }, 500);
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void buttonLoaded(String isLoaded) {
            Timber.d("buttonLoaded, %s", isLoaded);

            webView.post(new Runnable() {
                @Override
                public void run() {
                    String text = activity.getString(R.string.unlock);
                    // Passes the localized unlock label to the page's translateUnlockButtonText
                    // function.
                    webView.loadUrl("javascript:translateUnlockButtonText('" + text + "')");
                }
            });

            // Both posts run in order on the same thread, so the label is translated before the
            // button is hidden when shouldShowPrompt is false.
            if (!WeatherViews.shouldShowPrompt(context)) {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:hideButton('unlockButton')");
                    }
                });
            }
        }
    }

    private class ProgressChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // For example, progress 40 with the bar hidden makes it visible at 40, and progress
            // 100 sets 100 and then hides it.
            if (newProgress < 100 && progressBar.getVisibility() == View.GONE) {
                progressBar.setVisibility(View.VISIBLE);
            }

            progressBar.setProgress(newProgress);
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    private class FriendlyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Timber.i("shouldOverrideUrlLoading: %s", url);
            boolean shouldOverrideLoad = true;

            if (url.startsWith("http:") || url.startsWith("https:")) {
                shouldOverrideLoad = false;
            }
            return shouldOverrideLoad;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Timber.i("onPageStarted: %s", url);

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Timber.i("onPageFinished: %s", url);
            // onPageCommitVisible exists only from Android M, so older versions inject the script
            // here instead; on M and later it is injected only in onPageCommitVisible.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                isCreated("www/scripts/script.js");
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The base implementation cancels the load; this override only logs and hides the bar.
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
            Timber.i("onLoadResource: %s", url);
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            super.onPageCommitVisible(view, url);
            Timber.i("onPageCommitVisible: %s", url);
            // Runs for each page that becomes visible, including the local fallback page.
            isCreated("www/scripts/script.js");
        }
    }
}
