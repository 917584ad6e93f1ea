/*
 * Tests JuAdView against StubAdServer on a device prepared by Device.setUp. show() attaches the
 * banner as the activity's content, records each listener callback as a word in events, and
 * requests an ad; Device.loadAd then waits for the ad HTML. The checks cover the shown HTML and
 * frame, an empty reply, and skipping an ad for a running app. They also cover layout attributes,
 * interval clamping, the animation choice, pausing while the window is hidden, the banner's timer
 * thread, closing, clicks and the request's parameters.
 */
package com.huawei.juad.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.huawei.juad.android.anim.AnimationType;
import com.huawei.juad.android.anim.Rotate3dAnimation;
import com.huawei.juad.android.anim.Rotate3dAnimationVert;
import com.huawei.juad.android.stub.StubAdServer;
import com.huawei.juad.android.util.JuAdUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JuAdViewTest {

    private StubAdServer server;
    private Activity activity;
    /**
     * Callbacks are appended in the order they arrive and compared as whole lists, for example
     * [success, closed].
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        server = StubAdServer.start(JuAdUtil.url);
        Device.setUp();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // detached banners stop rotating
        ((ViewGroup) activity.findViewById(android.R.id.content)).removeAllViews();
    }

    /**
     * The listener is set before requestAd, and the banner is returned so a test can pass it
     * straight to Device.loadAd.
     */
    private JuAdView show(JuAdView banner) {
        activity.setContentView(banner);
        banner.setJuAdListener(new IJuAdListener() {
            public void onReceiveAdSuccess() {
                events.add("success");
            }

            public void onReceiveFailed() {
                events.add("failed");
            }

            public void onAdClosed() {
                events.add("closed");
            }

            public void onAdClicked() {
                events.add("clicked");
            }
        });
        banner.requestAd();
        return banner;
    }

    /**
     * The tests take the banner's second child as the frame around the ad, and that frame's first
     * child as the close button.
     */
    private static ViewGroup frame(JuAdView banner) {
        return (ViewGroup) banner.getChildAt(1);
    }

    private static ImageButton closeButton(JuAdView banner) {
        return (ImageButton) frame(banner).getChildAt(0);
    }

    private static String html(WebView page) {
        // data is the HTML the banner last gave its web view.
        return shadowOf(page).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void showsTheServedAdInItsFrameAndReportsSuccess() throws Exception {
        server.addAd("<b>Spring sale</b>");
        JuAdView banner = show(new JuAdView(activity, "key-1"));
        JuAdWebView page = Device.loadAd(banner);

        // The served markup is expected wrapped in html and body tags, the constructor's key is
        // sent as ADID, and the frame has a background.
        assertEquals("<html><body><b>Spring sale</b></body></html>", html(page));
        assertEquals("key-1", server.adRequests().get(0).get("ADID"));
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertNotNull(frame(banner).getBackground());
        assertEquals(View.VISIBLE, closeButton(banner).getVisibility());
        assertEquals(Arrays.asList("success"), events);
    }

    @Test
    public void anEmptyReplyIsAFailedReceive() throws Exception {
        show(new JuAdView(activity, "key-1"));
        // No ad is queued, so there is no page to wait for; the test waits for any callback and
        // expects only failed.
        Device.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !events.isEmpty();
            }
        });
        assertEquals(Arrays.asList("failed"), events);
    }

    @Test
    public void anAdForAnAppThatIsRunningIsNotShownAndTheNextIsFetchedAtOnce() throws Exception {
        ActivityManager.RunningAppProcessInfo running = new ActivityManager.RunningAppProcessInfo();
        running.processName = "com.example.running";
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // A running process named com.example.running causes the first ad, which names that
        // package, to be skipped. The second ad is fetched at once, giving two requests.
        shadowOf(manager).setProcesses(Arrays.asList(running));
        server.addAd("first", "HIAD.app_package_name=com.example.running");
        server.addAd("second");
        JuAdWebView page = Device.loadAd(show(new JuAdView(activity, "key-1")));

        assertEquals("<html><body>second</body></html>", html(page));
        assertEquals(2, server.adRequests().size());
    }

    @Test
    public void aLayoutGivesTheKeyIntervalFrameAndAnimation() throws Exception {
        server.addAd("ad");
        // The juad_banner layout is expected to supply the key layout-key, an interval of 30, no
        // frame background and the vertical flip.
        JuAdView banner = show((JuAdView) LayoutInflater.from(activity).inflate(R.layout.juad_banner, null));
        Device.loadAd(banner);

        assertEquals("layout-key", server.adRequests().get(0).get("ADID"));
        assertEquals(30L, refreshInterval(banner));
        assertNull(frame(banner).getBackground());
        assertTrue(banner.getAnimFirstHalf() instanceof Rotate3dAnimationVert);
    }

    private static long refreshInterval(JuAdView banner) throws Exception {
        Field field = JuAdView.class.getDeclaredField("refreshInterval");
        field.setAccessible(true);
        // refreshInterval is private, so it is read by reflection.
        return field.getLong(banner);
    }

    @Test
    public void rotationUsesTheClampedIntervalAndTheChosenAnimation() throws Exception {
        server.addAd("ad");
        // An interval of 600 is expected to be clamped to 300.
        JuAdView banner = new JuAdView(activity, "key-1", 600);
        banner.setAnimationMode(AnimationType.ROTATE_HORIZONTAL_AXIS);
        Device.loadAd(show(banner));

        assertEquals(300L, refreshInterval(banner));
        // assertSame on the class rules out Rotate3dAnimationVert, which would also pass
        // instanceof Rotate3dAnimation.
        assertSame(Rotate3dAnimation.class, banner.getAnimFirstHalf().getClass());
    }

    @Test
    public void rotationPausesWhileTheWindowIsHiddenAndResumesWhenVisible() throws Exception {
        server.addAd("ad");
        JuAdView banner = show(new JuAdView(activity, "key-1"));
        // With the window GONE, 1.5 seconds pass with no request at all, so even the first fetch
        // waits; making it VISIBLE lets exactly one through.
        banner.dispatchWindowVisibilityChanged(View.GONE);
        Thread.sleep(1500);
        assertTrue(server.adRequests().isEmpty());

        banner.dispatchWindowVisibilityChanged(View.VISIBLE);
        Device.loadAd(banner);
        assertEquals(1, server.adRequests().size());
    }

    @Test
    public void leavingTheWindowEndsTheHourlyLocationRefresh() throws Exception {
        // Threads of an unnamed java.util.Timer are named Timer-N, so the difference between the
        // sets before and after attaching isolates the one the banner starts.
        Set<Thread> timers = timers();
        // There is no requestAd here, so attaching the view alone is expected to start the timer.
        activity.setContentView(new JuAdView(activity, "key-1"));
        Set<Thread> banners = timers();
        banners.removeAll(timers);
        assertEquals(1, banners.size());

        ((ViewGroup) activity.findViewById(android.R.id.content)).removeAllViews();
        Thread timer = banners.iterator().next();
        // join waits up to 5 seconds for the timer thread to end after the banner leaves the
        // window.
        timer.join(5000);
        assertFalse(timer.isAlive());
    }

    private static Set<Thread> timers() {
        Set<Thread> timers = new HashSet<Thread>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-")) {
                timers.add(thread);
            }
        }
        return timers;
    }

    @Test
    public void closingHidesTheBannerAndReportsIt() throws Exception {
        server.addAd("ad");
        JuAdView banner = show(new JuAdView(activity, "key-1"));
        Device.loadAd(banner);
        // Closing is expected to make the banner INVISIBLE, send one closeBanner report and add
        // closed after success.
        closeButton(banner).performClick();

        assertEquals(View.INVISIBLE, banner.getVisibility());
        assertEquals(Arrays.asList("closeBanner"), server.reports());
        assertEquals(Arrays.asList("success", "closed"), events);
    }

    @Test
    public void anAdThatCannotBeClosedHidesTheCloseButton() throws Exception {
        // The flag value N is expected to make the close button INVISIBLE.
        server.addAd("ad", "HIAD.ad_can_be_closed=N");
        JuAdView banner = show(new JuAdView(activity, "key-1"));
        Device.loadAd(banner);
        assertEquals(View.INVISIBLE, closeButton(banner).getVisibility());
    }

    @Test
    public void aClickOpensTheInAppBrowserWithTheLink() throws Exception {
        server.addAd("ad");
        WebView page = Device.loadAd(show(new JuAdView(activity, "key-1")));
        // Calling shouldOverrideUrlLoading acts as a tap on a link in the ad. The banner is
        // expected to start BrowserActivity with the link as its url extra and to report clicked.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, server.url("/landing.html"));

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(server.url("/landing.html"), intent.getStringExtra("url"));
        assertEquals(Arrays.asList("success", "clicked"), events);
    }

    @Test
    public void aClickOnAnAdWithHiad2extOpensTheOutsideBrowser() throws Exception {
        // With hiad2ext in the ad, the link is expected to go out as an ACTION_VIEW intent
        // instead, and no clicked callback fires.
        server.addAd("ad", "hiad2ext");
        WebView page = Device.loadAd(show(new JuAdView(activity, "key-1")));
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, server.url("/landing.html"));

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(server.url("/landing.html"), intent.getDataString());
        assertFalse(events.contains("clicked"));
    }

    @Test
    public void theRequestCarriesTheBannerSizeNetworkAndLocation() throws Exception {
        Device.connect(ConnectivityManager.TYPE_MOBILE);
        // A mobile connection of type UMTS is expected to be sent as NT=3G.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);
        // Device.setUp rebuilds the address list in every test, so this Pudong locality lasts only
        // for this test.
        DeviceGeocoder.addresses.get(0).setLocality("Pudong");
        JuAdUtil.setAdViewWidth(activity, 300);
        JuAdUtil.setAdViewHeight(activity, 40);
        server.addAd("ad");
        try {
            Device.loadAd(show(new JuAdView(activity, "key-1")));
        } finally {
            // The sizes are set back to 0 in finally, even if loading fails, so that other tests
            // do not run with 300 by 40.
            JuAdUtil.setAdViewWidth(activity, 0);
            JuAdUtil.setAdViewHeight(activity, 0);
        }

        Map<String, String> request = server.adRequests().get(0);
        assertEquals("300", request.get("SzWid"));
        assertEquals("40", request.get("SzLen"));
        assertEquals("3G", request.get("NT"));
        assertEquals("China", request.get("geoCNY"));
        assertEquals("Shanghai", request.get("geoPV"));
        assertEquals("Pudong", request.get("geoCTY"));
        assertEquals("ChinaShanghaiPudongNanjing Road", request.get("geoInfo"));
    }
}
