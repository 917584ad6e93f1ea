/*
 * Static helpers for an ad SDK that derive a device id, convert dip to pixels and size the ad
 * view. The ad size is shared static state. initAdViewSize sets a default banner from the screen's
 * short edge at a 32:5 ratio. setAdViewWidth and setAdViewHeight store overrides clamped to the
 * screen, and the getters return an override when set, otherwise the default. Device ids are
 * uppercase MD5 hex of the Android ID, or of a fixed word on emulators or when no ID is available.
 */
package com.huawei.juad.android.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.huawei.juad.android.data.PositionInfo;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class JuAdUtil {
    public static final String TAG = "JuAdUtil";
    public static final String NET_TYPE_2G = "mobile";
    public static final String NET_TYPE_3G = "3G";
    public static final String SDK_VERSION = "1.1.9";
    public static final String MIN_OS_VERSION = "1.5.0";
    public static String AD_SERVER_URL = "";
    public static boolean openByOutSide = false;
    public static PositionInfo cachedPositionInfo = null;
    // The ad server's address; the system property juad.server points it elsewhere, such as at a server on this machine.
    public static final String url = System.getProperty("juad.server", "https://adserver.example");
    /**
     * Seven %s slots, in the order ADID, v, SzLen, SzWid, NT, DeviceID, sdk_version, so
     * String.format needs seven arguments in that order.
     */
    public static final String requestUrl = url + "/result.ad?ADID=%s&v=%s&SzLen=%s&SzWid=%s&NT=%s&DeviceID=%s&sdk_version=%s";
    /**
     * -1 means not yet read; getDensity reads the display once and afterwards returns the cached
     * value whatever activity is passed.
     */
    private static double density = -1.0D;
    private static int mDefaultBannerWidth;
    private static int mDefaultBannerHeight;
    /**
     * -1 in either size field means no override, so the getters fall back to the default banner
     * size.
     */
    private static int mAdWidth = -1;
    private static int mAdHeight = -1;

    public static String convertToHex(byte[] data) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; ++i) {
            byte element = data[i];
            // The unsigned shift plus mask keeps just the high four bits, so negative bytes still
            // give a digit from 8 to f; byte 0xAB (-85) yields "ab".
            int halfbyte = element >>> 4 & 15;
            int twoHalfs = 0;

            // high nibble first, then low nibble, as lowercase hex digits
            do {
                if (halfbyte >= 0 && halfbyte <= 9) {
                    buf.append((char) ('0' + halfbyte));
                } else {
                    buf.append((char) ('a' + (halfbyte - 10)));
                }

                // The second pass uses the low nibble; the loop runs exactly twice as twoHalfs
                // goes 0 then 1.
                halfbyte = element & 15;
            } while (twoHalfs++ < 1);
        }

        return buf.toString();
    }

    public static double getDensity(Activity activity) {
        if (density == -1.0D) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            density = displayMetrics.density;
        }

        return density;
    }

    public static int convertToScreenPixels(int dipPixels, double density) {
        // The cast truncates: 50 dip at density 1.5 gives 75, while 33 dip gives 49.5 and so 49.
        return (int) convertToScreenPixels((double) dipPixels, density);
    }

    public static double convertToScreenPixels(double dipPixels, double density) {
        // A non-positive density, such as the -1 sentinel, leaves the value unscaled.
        if (density > 0.0D) {
            dipPixels *= density;
        }

        return dipPixels;
    }

    public static String getEncodedDeviceId(Context context) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A missing ID and an emulator both hash the same fixed word, so all such devices share
        // one id.
        if (deviceId != null && !isEmulator()) {
            deviceId = md5(deviceId);
        } else {
            deviceId = md5("emulator");
        }

        return deviceId == null ? null : deviceId.toUpperCase(Locale.US);
    }

    public static String md5(String val) {
        String result = null;
        // Null or empty input returns null.
        if (val != null && val.length() > 0) {
            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                digest.update(val.getBytes(), 0, val.length());
                // Signum 1 reads the digest as a positive number, and %032X left-pads with zeros
                // so leading zero bytes still yield 32 uppercase hex digits.
                result = String.format("%032X", new BigInteger(1, digest.digest()));
            } catch (NoSuchAlgorithmException nsae) {
                result = val.substring(0, 32);
            }
        }

        return result;
    }

    public static boolean isEmulator() {
        // All three build fields must match these values for the device to count as an emulator.
        return Build.BOARD.equals("unknown") && Build.DEVICE.equals("generic") && Build.BRAND.equals("generic");
    }

    private static int getScreenWidth(Context context) {
        // Contexts that are not an Activity report 0, which makes the short edge 0 and the default
        // banner 0 by 0.
        if (context instanceof Activity) {
            DisplayMetrics dm = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
            return dm.widthPixels;
        } else {
            return 0;
        }
    }

    private static int getScreenHeight(Context context) {
        if (context instanceof Activity) {
            DisplayMetrics dm = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
            return dm.heightPixels;
        } else {
            return 0;
        }
    }

    public static void initAdViewSize(Context context) {
        mDefaultBannerWidth = getScreenShortEdgeLength(context);
        // Height is width times 5/32 rounded half up; width 480 gives 75, width 720 gives 112.5
        // and so 113.
        mDefaultBannerHeight = (int) round4(mDefaultBannerWidth * 5.0D / 32.0D, 0);
        JuAdLog.v("AdViewSize", "width = " + mDefaultBannerWidth + " height = " + mDefaultBannerHeight);
    }

    public static int getScreenShortEdgeLength(Context context) {
        return Math.min(getScreenWidth(context), getScreenHeight(context));
    }

    public static int getAdViewWidth() {
        return mAdWidth == -1 ? mDefaultBannerWidth : mAdWidth;
    }

    public static int getAdViewHeight() {
        return mAdHeight == -1 ? mDefaultBannerHeight : mAdHeight;
    }

    public static void setAdViewWidth(Context context, int bannerWidth) throws Exception {
        if (context == null) {
            throw new Exception("CONTEXT IS NULL");
        } else {
            int screenWidth = getScreenWidth(context);
            // A non-positive width selects the short edge, and a width beyond the screen is
            // clamped; 1000 on a 720-wide screen stores 720.
            if (bannerWidth <= 0) {
                mAdWidth = getScreenShortEdgeLength(context);
            } else if (bannerWidth > screenWidth) {
                mAdWidth = screenWidth;
            } else {
                mAdWidth = bannerWidth;
            }

        }
    }

    public static void setAdViewHeight(Context context, int bannerHeight) throws Exception {
        if (context == null) {
            throw new Exception("CONTEXT IS NULL");
        } else {
            int screenHeight = getScreenHeight(context);
            if (bannerHeight <= 0) {
                // Integer division truncates here, so a short edge of 720 gives 112, while
                // initAdViewSize rounds the same edge to 113.
                mAdHeight = getScreenShortEdgeLength(context) * 5 / 32;
            } else if (bannerHeight > screenHeight) {
                mAdHeight = screenHeight;
            } else {
                mAdHeight = bannerHeight;
            }

        }
    }

    public static double round4(double v, int scale) {
        if (scale < 0) {
            throw new IllegalArgumentException("The scale must be a positive integer or zero");
        } else {
            // Going through Double.toString uses the decimal shown for the double rather than its
            // exact binary value, so 2.675 at scale 2 becomes 2.68.
            BigDecimal b = new BigDecimal(Double.toString(v));
            return b.divide(BigDecimal.ONE, scale, RoundingMode.HALF_UP).doubleValue();
        }
    }
}
