package com.tuya.smart.android.common.utils;

import android.util.Log;

/**
 * Stand-in for the cloud SDK's logger: android.util.Log behind a switch.
 */
public final class L {
    private static boolean on;

    public static void d(String tag, String msg) {
        if (on) Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (on) Log.e(tag, msg);
    }

    public static void setLogSwitcher(boolean enabled) {
        on = enabled;
    }
}
