/*
 * Drives the library end to end on a Robolectric device against StubAdServer. Two ads are queued.
 * A JuAdView placed straight in the activity fetches and shows one, and JuDianAdapter then builds
 * a second banner into a RelativeLayout through the host's config interface. Device.setUp has to
 * run before either request, because it grants the permissions and fakes the network and location
 * that the request carries. Device.loadAd blocks until a banner's web view holds HTML and then
 * fires onPageFinished. The printed lines show each request's parameters and the HTML each banner
 * loaded.
 */
package com.huawei.juad.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.adsmogo.adapters.AdsMogoCoreListener;
import com.adsmogo.adapters.sdk.JuDianAdapter;
import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigCenter;
import com.adsmogo.interstitial.AdsMogoConfigInterface;
import com.adsmogo.model.obj.Ration;
import com.huawei.juad.android.stub.StubAdServer;
import com.huawei.juad.android.util.JuAdUtil;

import java.lang.ref.WeakReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: an app's screen shows a banner, then a mediation host loads one through JuDianAdapter.
 * Run it with: mvn -B test -Dtest=BannerExample
 */
@RunWith(RobolectricTestRunner.class)
public class BannerExample {

    @Test
    public void run() throws Exception {
        // The stub is started on JuAdUtil.url, and adRequests() later reads back what the banners
        // sent there.
        StubAdServer server = StubAdServer.start(JuAdUtil.url);
        // Each ad links to the stub's own landing page, so following the link stays on the stub.
        server.addAd("<a href='" + server.url("/landing.html") + "'>Spring sale: 50% off</a>");
        server.addAd("<a href='" + server.url("/landing.html") + "'>Mediated banner</a>");
        Device.setUp();

        // the app's screen
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The key is what the request sends as ADID.
        JuAdView banner = new JuAdView(activity, "example-key");
        activity.setContentView(banner);
        banner.setJuAdListener(new IJuAdListener() {
            public void onReceiveAdSuccess() {
                System.out.println("listener: onReceiveAdSuccess");
            }

            public void onReceiveFailed() {
                System.out.println("listener: onReceiveFailed");
            }

            public void onAdClosed() {
                System.out.println("listener: onAdClosed");
            }

            public void onAdClicked() {
                System.out.println("listener: onAdClicked");
            }
        });
        banner.requestAd();
        // Device.loadAd polls the main looper up to 200 times, 50 ms apart, which is roughly 10
        // seconds, before it gives up.
        JuAdWebView page = Device.loadAd(banner);
        // Index 0 is the direct banner's request; the mediated one below is index 1.
        System.out.println("ad request: " + server.adRequests().get(0));
        System.out.println("banner HTML: " + shadowOf(page).getLastLoadDataWithBaseURL().data);

        // the mediation host
        final RelativeLayout container = new RelativeLayout(activity);
        activity.setContentView(container);
        JuDianAdapter adapter = new JuDianAdapter(new AdsMogoConfigInterface() {
            public WeakReference<Activity> getActivityReference() {
                return new WeakReference<Activity>(activity);
            }

            public AdsMogoConfigCenter getAdsMogoConfigCenter() {
                return new AdsMogoConfigCenter(2);
            }

            public boolean getIsOtherSizes() {
                return true;
            }

            public void addMogoView(View view, ViewGroup.LayoutParams params) {
                container.addView(view, params);
            }
        }, new Ration("example-key"));
        adapter.setAdsMogoCoreListener(new AdsMogoCoreListener() {
            public void requestAdSuccess(ViewGroup adView, int adType) {
                System.out.println("host: requestAdSuccess(" + adView.getClass().getSimpleName() + ", " + adType + ")");
            }

            public void requestAdFail(ViewGroup adView) {
                System.out.println("host: requestAdFail");
            }
        });
        // After handle(), the container's first child is cast to JuAdView, so the adapter is
        // expected to have added one through addMogoView.
        adapter.handle();
        page = Device.loadAd((JuAdView) container.getChildAt(0));
        System.out.println("mediated ad request: " + server.adRequests().get(1));
        System.out.println("mediated banner HTML: " + shadowOf(page).getLastLoadDataWithBaseURL().data);
    }
}
