/*
 * Checks that checkPermission shows a toast only when permissions are missing. After Device.setUp
 * grants every requested permission, no toast appears. After two are denied, the toast lists them
 * after "Missing Permission:", separated by "; ".
 */
package com.huawei.juad.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;

import com.huawei.juad.android.manager.JuAdManager;

import java.lang.ref.WeakReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JuAdManagerTest {

    @Test
    public void checkPermissionToastsTheMissingPermissionsOnly() throws Exception {
        Device.setUp();
        Application app = RuntimeEnvironment.getApplication();
        JuAdManager manager = new JuAdManager(new WeakReference<Context>(app), "key-1");
        manager.checkPermission(app);
        assertEquals(0, ShadowToast.shownToastCount());

        // denyPermissions withdraws the grant for just these two, so the toast names only them.
        shadowOf(app).denyPermissions("android.permission.CAMERA", "android.permission.RECORD_AUDIO");
        manager.checkPermission(app);
        assertEquals("Missing Permission:android.permission.CAMERA; android.permission.RECORD_AUDIO",
                ShadowToast.getTextOfLatestToast());
    }
}
