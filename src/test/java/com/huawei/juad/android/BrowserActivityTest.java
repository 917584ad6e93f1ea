/*
 * Tests BrowserActivity opened with a "url" extra that points at StubAdServer's landing page. No
 * real page loads, so each test calls the page's WebViewClient and WebChromeClient callbacks
 * through Robolectric shadows. It then checks the resulting loads, views and finishing state.
 * setUp takes the content frame's children by index: the web view at 0, the close image at 1 and
 * the progress bar at 2.
 */
package com.huawei.juad.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.huawei.juad.android.stub.StubAdServer;
import com.huawei.juad.android.util.JuAdUtil;

import java.net.URLEncoder;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    private StubAdServer server;
    private BrowserActivity browser;
    private ViewGroup content;
    private WebView page;

    @Before
    public void setUp() throws Exception {
        server = StubAdServer.start(JuAdUtil.url);
        Intent intent = new Intent().putExtra("url", server.url("/landing.html"));
        browser = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        content = browser.findViewById(android.R.id.content);
        page = (WebView) content.getChildAt(0);
    }

    private WebViewClient client() {
        return shadowOf(page).getWebViewClient();
    }

    @Test
    public void opensItsUrlWithTheCloseButtonAndProgressBarOverThePage() {
        // The "url" extra is loaded as soon as the activity is set up.
        assertEquals(server.url("/landing.html"), shadowOf(page).getLastLoadedUrl());
        ImageView close = (ImageView) content.getChildAt(1);
        int bigOff = browser.getResources().getIdentifier("big_off", "drawable", browser.getPackageName());
        // getCreatedFromResId shows that the close button's background came from the big_off
        // drawable.
        assertEquals(bigOff, shadowOf(close.getBackground()).getCreatedFromResId());
        ProgressBar progress = (ProgressBar) content.getChildAt(2);

        // Below 100 the bar shows the value; at 100 it becomes INVISIBLE, not GONE.
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(40, progress.getProgress());
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        assertEquals(View.INVISIBLE, progress.getVisibility());

        close.performClick();
        assertTrue(browser.isFinishing());
    }

    @Test
    public void theBackKeyGoesBackUntilThePageTheAdOpened() {
        client().shouldOverrideUrlLoading(page, server.url("/first.html"));
        client().shouldOverrideUrlLoading(page, server.url("/second.html"));
        // The shadow reports no back history until this call, so the back key now calls goBack
        // once and leaves the activity open.
        shadowOf(page).setCanGoBack(true);
        browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertFalse(browser.isFinishing());

        client().shouldOverrideUrlLoading(page, server.url("/first.html"));
        // After first.html is followed again, the back key finishes the activity without a second
        // goBack, although canGoBack is still true.
        browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertTrue(browser.isFinishing());
    }

    @Test
    public void theBackKeyWithoutHistoryClosesTheBrowser() {
        browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(browser.isFinishing());
    }

    @Test
    public void aLinkIsLoadedAgainWithItsReferer() {
        // A return value of true means the activity handled the link itself, reloading it with the
        // page it came from, landing.html, as the Referer.
        assertTrue(client().shouldOverrideUrlLoading(page, server.url("/next.html")));
        assertEquals(server.url("/next.html"), shadowOf(page).getLastLoadedUrl());
        assertEquals(server.url("/landing.html"), shadowOf(page).getLastAdditionalHttpHeaders().get("Referer"));
    }

    @Test
    public void aRedirectBackToTheStartUrlClosesTheBrowser() {
        // The first start of the start URL is the normal load; a second one is taken as a redirect
        // back and finishes the browser.
        client().onPageStarted(page, server.url("/landing.html"), null);
        assertFalse(browser.isFinishing());
        client().onPageStarted(page, server.url("/landing.html"), null);
        assertTrue(browser.isFinishing());
    }

    @Test
    public void aLinkUnderTheAdsActionUrlReportsAction() throws Exception {
        Device.setUp();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The second argument gives the ad an action URL, itself URL-encoded in UTF-8. Only links
        // under /app/ are expected to report, so other.html adds nothing and the list holds a
        // single "action".
        server.addAd("ad", "HIAD.action_url=" + URLEncoder.encode(server.url("/app/"), "UTF-8"));
        Device.banner(host);

        client().shouldOverrideUrlLoading(page, server.url("/other.html"));
        client().shouldOverrideUrlLoading(page, server.url("/app/download.html"));
        assertEquals(Arrays.asList("action"), server.reports());
        // Replacing the host's content detaches the banner, which stops its rotation.
        host.setContentView(new View(host));
    }
}
