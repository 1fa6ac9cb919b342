/*
 * Robolectric tests of the ad space tab's WebView. setUp serves a free ad space envelope whose
 * first object holds the page URL under "data", which BaseApiService's converter unwraps for
 * FreeAdSpaceData. It then waits until the WebView has loaded that URL. The tests drive the
 * WebView's chrome and view clients directly and check the progress bar, the mixed content setting
 * and how each link scheme is handled.
 */
package se.jalrerex.climendo;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;
import se.jalrerex.climendo_basic.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdSpaceTabTest {

    /**
     * Served by the stubbed freeadsspace endpoint and used as the URL the WebView must load.
     */
    private static final String PAGE = "https://ads.example.org/free";

    private TestApi api;
    private WebView web;

    @Before
    public void setUp() throws Exception {
        api = new TestApi();
        api.bodies.put("/api/v5/freeadsspace/", TestApi.envelope(Collections.singletonList(
                "{\"data\":{\"freeadsurl\":\"" + PAGE + "\"}}")));
        MainActivity main = api.startMain(3).get();
        web = main.findViewById(R.id.webView);
        // Waiting here means each test starts only after the page request has been made.
        TestApi.waitFor(() -> PAGE.equals(shadowOf(web).getLastLoadedUrl()));
    }

    @After
    public void tearDown() throws Exception {
        api.shutdown();
    }

    @Test
    public void adSpaceTabLoadsTheFreeAdsPageWithItsProgressBar() {
        // The secure page loads no sub-resources over plain HTTP.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        MaterialProgressBar bar = ((View) web.getParent()).findViewById(R.id.progress_bar);
        // At 40 the bar is visible and shows 40; at 100 it is hidden with GONE.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void webLinksStayTelAndMailtoGoToOtherAppsOtherSchemesAreBlocked() {
        Application app = RuntimeEnvironment.getApplication();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Returning false leaves http and https links to the WebView itself, and no activity is
        // started.
        assertFalse(client.shouldOverrideUrlLoading(web, "http://example.org/a"));
        assertFalse(client.shouldOverrideUrlLoading(web, "https://example.org/b"));
        assertNull(shadowOf(app).getNextStartedActivity());

        assertTrue(client.shouldOverrideUrlLoading(web, "tel:+46812345"));
        // A phone link starts ACTION_DIAL with the same tel: URI.
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+46812345", dial.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:ads@example.org"));
        // The SENDTO intent is wrapped inside the started intent, under EXTRA_INTENT.
        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:ads@example.org", mail.getDataString());

        // Any other scheme is reported as handled but starts nothing.
        assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=x"));
        assertNull(shadowOf(app).getNextStartedActivity());

        // On a device without a dialer a phone link does nothing.
        shadowOf(app).checkActivities(true);
        // With activity checks on, an intent no activity can handle would fail to start; the
        // client still returns true without throwing.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:+46812345"));
    }
}
