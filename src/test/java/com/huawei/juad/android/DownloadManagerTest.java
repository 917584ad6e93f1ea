/*
 * Tests the app download that starts through the DownloadListener of BrowserActivity's web view.
 * setUp first puts a banner on a host activity, because the flow reads the banner's static state
 * such as JuAdView.reportUrl. It then opens the browser on the stub's landing page. The tests
 * check the progress notification, the install prompt and the saved file, the install and run
 * reports, cancelling through the stop broadcast, and the failure paths. tearDown detaches the
 * banner and removes the download folder, so each test starts without a file.
 */
package com.huawei.juad.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import com.huawei.juad.android.data.AdActionInfoMap;
import com.huawei.juad.android.stub.StubAdServer;
import com.huawei.juad.android.util.JuAdUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    /**
     * A path relative to the working directory, where the tests expect the downloaded APK to be
     * saved.
     */
    private static final File DOWNLOADS = new File("sdcard/juadDownload");

    private StubAdServer server;
    private Activity host;
    private ActivityController<BrowserActivity> browser;
    private DownloadListener download;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        // Creates the sdcard folder that the download folder goes under; tearDown deletes it last.
        new File("sdcard").mkdir();
        server = StubAdServer.start(JuAdUtil.url);
        Device.setUp();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        server.addAd("ad");
        Device.banner(host);
        Intent intent = new Intent().putExtra("url", server.url("/landing.html"));
        browser = Robolectric.buildActivity(BrowserActivity.class, intent).setup();
        ViewGroup content = browser.get().findViewById(android.R.id.content);
        WebView page = (WebView) content.getChildAt(0);
        download = shadowOf(page).getDownloadListener();
        notifications = (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        host.setContentView(new View(host));
        File[] files = DOWNLOADS.listFiles();
        // listFiles gives null when the folder was never made, and delete removes a folder only
        // once it is empty.
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
        DOWNLOADS.delete();
        new File("sdcard").delete();
    }

    /**
     * peekNextStartedActivity only looks, so the wait leaves the intent in place for
     * getNextStartedActivity to take.
     */
    private Intent waitForInstallPrompt() throws Exception {
        Device.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(host).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(host).getNextStartedActivity();
    }

    @Test
    public void downloadsTheAppPromptsTheInstallAndReportsInstallAndRun() throws Exception {
        byte[] apk = Files.readAllBytes(Paths.get("target/stub-app.apk"));
        server.serve("/advertised.apk", apk);
        // The arguments are URL, user agent, content disposition, MIME type and length; one
        // notification is expected while the file downloads.
        download.onDownloadStart(server.url("/advertised.apk"), "", "", "application/vnd.android.package-archive", apk.length);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        Intent install = waitForInstallPrompt();
        // The prompt is expected to point at the saved file by a file URI, named after the URL's
        // last path segment.
        assertEquals(Uri.fromFile(new File(DOWNLOADS, "advertised.apk")), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(apk, Files.readAllBytes(new File(DOWNLOADS, "advertised.apk").toPath()));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        host.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.advertised")));
        // Idling the main looper delivers the broadcast to the library's receivers before the
        // report is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("install"), server.reports());

        ActivityManager.RunningAppProcessInfo running = new ActivityManager.RunningAppProcessInfo();
        running.processName = "com.example.advertised";
        shadowOf((ActivityManager) host.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(running));
        // idleFor advances the main looper clock by one second, so work scheduled within that
        // delay runs and sees the faked running process.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("install", "run"), server.reports());
    }

    @Test
    public void theNotificationsStopCancelsTheDownload() throws Exception {
        // 16 << 20 is 16,777,216 bytes, large enough that the download is still going when the
        // stop broadcast arrives.
        server.serve("/big.apk", new byte[16 << 20]);
        download.onDownloadStart(server.url("/big.apk"), "", "", "application/vnd.android.package-archive", 16 << 20);
        host.sendBroadcast(new Intent("android.intent.action.STOP_BROADCAST"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("delete task success!", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // One real second lets the cancelled download thread run on; after it, there must be no
        // install prompt and no file.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(host).getNextStartedActivity());
        assertFalse(new File(DOWNLOADS, "big.apk").exists());
    }

    @Test
    public void theStopStillCancelsAfterTheBrowserWasLeftAndResumed() throws Exception {
        server.serve("/big.apk", new byte[16 << 20]);
        download.onDownloadStart(server.url("/big.apk"), "", "", "application/vnd.android.package-archive", 16 << 20);
        // The stop broadcast is expected to cancel the download even after the browser has cycled
        // through pause, stop and resume.
        browser.pause().stop().restart().start().resume();
        host.sendBroadcast(new Intent("android.intent.action.STOP_BROADCAST"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("delete task success!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDownloadWithNoBannerLeftFailsWithoutACrash() throws Exception {
        // as when the process was restarted with the browser on top
        JuAdView.activityReference = null;
        // Together with the line above, these clear the static state a banner sets, and then the
        // listener is called for a URL the stub does not serve. The test expects no notification
        // and no exception.
        JuAdView.iAdDownloadListener = null;
        JuAdView.reportUrl = "";
        download.onDownloadStart(server.url("/advertised.apk"), "", "", "application/vnd.android.package-archive", 100);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void aFailedDownloadResumesTheRotation() throws Exception {
        server.addAd("next");
        // The shown ad's reportUrl is its key in AdActionInfoMap, which is checked at the end.
        String failedAd = JuAdView.reportUrl;
        download.onDownloadStart(server.url("/missing.apk"), "", "", "application/vnd.android.package-archive", 100);
        // /missing.apk is never served, so the download fails; a second ad request shows that the
        // rotation resumed.
        Device.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.adRequests().size() == 2;
            }
        });
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertNull(shadowOf(host).getNextStartedActivity());
        assertFalse(AdActionInfoMap.getAdInfoHashMap().get(failedAd).getHasDownloadTask());
    }
}
