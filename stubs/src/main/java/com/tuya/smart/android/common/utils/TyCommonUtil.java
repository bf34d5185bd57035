package com.tuya.smart.android.common.utils;

import android.content.Context;

import java.util.TimeZone;

/**
 * Stand-in for the cloud SDK's locale helpers: the time zone as "+08:00" and the app's language.
 */
public final class TyCommonUtil {

    public static String getTimeZone() {
        int minutes = TimeZone.getDefault().getRawOffset() / 60000;
        return String.format("%s%02d:%02d", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60);
    }

    public static String getLang(Context c) {
        return c.getResources().getConfiguration().locale.getLanguage();
    }
}
