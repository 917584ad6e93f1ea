package com.huawei.juad.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.Locale;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Gives the Robolectric device what a phone has (the app's permissions, a connected network, a location
 * and its address), and does what a real WebView and a waiting user would.
 */
public final class Device {

    private Device() {
    }

    public static void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // granted at install, as below SDK 23
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // WIFI by default. Tests that need mobile call connect again after setUp.
        connect(ConnectivityManager.TYPE_WIFI);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(31.2304);
        location.setLongitude(121.4737);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        Address address = new Address(Locale.CHINA);
        address.setCountryName("China");
        address.setAdminArea("Shanghai");
        address.setLocality("Shanghai");
        address.setThoroughfare("Nanjing Road");
        // The list is static and outlives each test. Clearing and refilling it undoes any edits a
        // test made to addresses.get(0).
        DeviceGeocoder.addresses.clear();
        DeviceGeocoder.addresses.add(address);
    }

    public static void connect(int type) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Subtype 0, and the network is reported as available and connected.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs the main looper until the condition holds, while the code's own threads work. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // 200 rounds with a 50 ms sleep give up after about 10 seconds plus the looper's work.
        for (int i = 0; i < 200; i++) {
            // Idling first runs posted main-thread work before the check. Background threads
            // progress during the sleep.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** The banner's web view, once an ad is shown in it, or null. */
    private static JuAdWebView shownAd(JuAdView banner) {
        for (int i = 0; i < banner.getChildCount(); i++) {
            if (banner.getChildAt(i) instanceof JuAdWebView) {
                JuAdWebView page = (JuAdWebView) banner.getChildAt(i);
                // Only the first JuAdWebView child is looked at. One with no loadDataWithBaseURL
                // yet counts as no ad.
                return shadowOf(page).getLastLoadDataWithBaseURL() == null ? null : page;
            }
        }
        return null;
    }

    /** Puts a banner into the activity, as an app's screen does, and waits until it shows an ad. */
    public static JuAdView banner(Activity activity) throws Exception {
        // Always the key "key-1".
        JuAdView banner = new JuAdView(activity, "key-1");
        activity.setContentView(banner);
        banner.requestAd();
        loadAd(banner);
        return banner;
    }

    /** Waits for the banner to show an ad, then tells it that the page has loaded, as a WebView does. */
    public static JuAdWebView loadAd(final JuAdView banner) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shownAd(banner) != null;
            }
        });
        JuAdWebView page = shownAd(banner);
        // The URL is passed as null.
        shadowOf(page).getWebViewClient().onPageFinished(page, null);
        return page;
    }
}
