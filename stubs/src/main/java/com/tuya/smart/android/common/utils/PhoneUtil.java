package com.tuya.smart.android.common.utils;

import android.content.Context;
import android.provider.Settings;

/**
 * Stand-in for the cloud SDK's phone identity helper. Without READ_PHONE_STATE there is no
 * IMEI/IMSI; the device id is the system's ANDROID_ID.
 */
public final class PhoneUtil {
    public static String getImei(Context c) {
        return "";
    }

    public static String getImsi(Context c) {
        return "";
    }

    public static String getDeviceID(Context c) {
        return Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
