package com.huawei.juad.android.util;

import android.util.Log;

/**
 * The library's log: a thin layer over android.util.Log.
 */
public class JuAdLog {

    /**
     * Passes the tag and message straight to android.util.Log, with no filtering here.
     */
    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
