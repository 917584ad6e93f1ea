/*
 * Checks JuAdUtil's helpers for hashing, hex, pixel conversion and rounding, and its static banner
 * size, whose setters clamp to the screen and which the last test resets to the defaults.
 */
package com.huawei.juad.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JuAdUtilTest {

    @Test
    public void md5IsUpperCaseHexAndTheDeviceIdIsTheMd5OfAndroidId() {
        assertEquals("900150983CD24FB0D6963F7D28E17F72", JuAdUtil.md5("abc"));
        // An empty input gives null rather than the hash of no bytes.
        assertNull(JuAdUtil.md5(""));
        // The device id is derived from Settings.Secure.ANDROID_ID, so setting that to "abc" makes
        // the id equal md5("abc").
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "abc");
        assertEquals(JuAdUtil.md5("abc"), JuAdUtil.getEncodedDeviceId(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void hexPixelsAndRounding() {
        assertEquals("0fa0", JuAdUtil.convertToHex(new byte[] {0x0f, (byte) 0xa0}));
        // 25 × 1.33 = 33.25 rounds to 33, and a negative density leaves 50 as it is.
        assertEquals(33, JuAdUtil.convertToScreenPixels(25, 1.33));
        assertEquals(50, JuAdUtil.convertToScreenPixels(50, -1.0));
        // The double nearest 2.675 lies just below it, so multiplying by 100 and rounding would
        // give 2.67. The expected 2.68 with zero tolerance requires half-up rounding of the
        // written decimal.
        assertEquals(2.68, JuAdUtil.round4(2.675, 2), 0);
    }

    @Test(expected = IllegalArgumentException.class)
    public void roundingRefusesANegativeScale() {
        JuAdUtil.round4(1.0, -1);
    }

    @Test
    public void theBannerSizeIsKeptWithinTheScreen() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        try {
            // Too-large sizes clamp to Robolectric's default screen, 320 by 470.
            JuAdUtil.setAdViewWidth(activity, 5000);
            JuAdUtil.setAdViewHeight(activity, 5000);
            assertEquals(320, JuAdUtil.getAdViewWidth());
            assertEquals(470, JuAdUtil.getAdViewHeight());
        } finally {
            // Both sizes are static, so they are reset even when an assertion fails; passing 0
            // restores the defaults of 320 by 50.
            JuAdUtil.setAdViewWidth(activity, 0);
            JuAdUtil.setAdViewHeight(activity, 0);
        }
        assertEquals(320, JuAdUtil.getAdViewWidth());
        assertEquals(50, JuAdUtil.getAdViewHeight());
    }
}
