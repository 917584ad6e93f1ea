/*
 * Drives the mediation adapter end to end against the stub ad server. handle() builds a
 * JuDianAdapter over a host configuration backed by one activity and one container, registers a
 * listener that appends each outcome to results, and starts the request. Each test then loads the
 * added JuAdView through Device, or advances the main looper past the timeout, and compares the
 * recorded outcomes.
 */
package com.huawei.juad.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.adsmogo.adapters.AdsMogoAdapter;
import com.adsmogo.adapters.AdsMogoCoreListener;
import com.adsmogo.adapters.sdk.JuDianAdapter;
import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigCenter;
import com.adsmogo.interstitial.AdsMogoConfigInterface;
import com.adsmogo.model.obj.Ration;
import com.huawei.juad.android.stub.StubAdServer;
import com.huawei.juad.android.util.JuAdUtil;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JuDianAdapterTest {

    private StubAdServer server;
    private Activity activity;
    private RelativeLayout container;
    /**
     * Holds each outcome in call order: a success adds the view and then its type code, and a
     * failure adds "fail". JUnit makes a new instance for each test, so the list starts empty.
     */
    private final List<Object> results = new ArrayList<Object>();

    @Before
    public void setUp() throws Exception {
        // Starts the stub server at the SDK's ad URL, or clears the ads, files and recorded
        // requests of the one already running there, so each test begins with an empty server.
        server = StubAdServer.start(JuAdUtil.url);
        Device.setUp();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new RelativeLayout(activity);
        activity.setContentView(container);
    }

    @After
    public void tearDown() {
        container.removeAllViews();
    }

    /**
     * adType and otherSizes become the host's slot type and size flag. The view the adapter adds
     * lands in container, so tests find it as child 0.
     */
    private JuDianAdapter handle(final int adType, final boolean otherSizes) {
        JuDianAdapter adapter = new JuDianAdapter(new AdsMogoConfigInterface() {
            public WeakReference<Activity> getActivityReference() {
                return new WeakReference<Activity>(activity);
            }

            public AdsMogoConfigCenter getAdsMogoConfigCenter() {
                return new AdsMogoConfigCenter(adType);
            }

            public boolean getIsOtherSizes() {
                return otherSizes;
            }

            public void addMogoView(View view, ViewGroup.LayoutParams params) {
                container.addView(view, params);
            }
        }, new Ration("mediated-key"));
        adapter.setAdsMogoCoreListener(new AdsMogoCoreListener() {
            public void requestAdSuccess(ViewGroup adView, int adType) {
                results.add(adView);
                results.add(adType);
            }

            public void requestAdFail(ViewGroup adView) {
                results.add("fail");
            }
        });
        adapter.handle();
        return adapter;
    }

    @Test
    public void aBannerRequestShowsAJuAdViewAndReportsSuccess() throws Exception {
        server.addAd("ad");
        handle(2, true);
        // Type 2 with other sizes allowed is the accepted case, so a JuAdView sits in the
        // container to be loaded.
        Device.loadAd((JuAdView) container.getChildAt(0));

        assertEquals("mediated-key", server.adRequests().get(0).get("ADID"));
        // The success reports the very view in the container, followed by the type code 67.
        assertEquals(Arrays.<Object>asList(container.getChildAt(0), 67), results);
    }

    @Test
    public void otherAdTypesAndSizesFail() {
        // Type 1, and type 2 without other sizes, each fail at once and add no view.
        handle(1, true);
        handle(2, false);
        assertEquals(Arrays.<Object>asList("fail", "fail"), results);
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void noResultInTimeIsAFailureAndALaterOneIsNotReported() throws Exception {
        server.addAd("ad");
        handle(2, true);
        // Moves the main looper's clock on by the 30000 ms TIMEOUT, so a timeout posted through
        // the base class's main-looper timer runs and reports a failure.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AdsMogoAdapter.TIMEOUT));
        assertEquals(Arrays.<Object>asList("fail"), results);

        // Loading the ad after the timeout adds nothing, because the late result is dropped.
        Device.loadAd((JuAdView) container.getChildAt(0));
        assertEquals(Arrays.<Object>asList("fail"), results);
    }
}
