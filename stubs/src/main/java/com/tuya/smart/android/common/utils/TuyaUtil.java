package com.tuya.smart.android.common.utils;

/**
 * Stand-in for the cloud SDK's firmware version checks: true when a known version is older than
 * the minimum the panels need.
 */
public final class TuyaUtil {
    public static boolean checkHgwLastVersion(String hgwVersion, float minVersion) {
        return isOlder(hgwVersion, minVersion);
    }

    public static boolean checkPvLastVersion(String pv, float minVersion) {
        return isOlder(pv, minVersion);
    }

    private static boolean isOlder(String version, float min) {
        try {
            return version != null && Float.parseFloat(version) < min;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
