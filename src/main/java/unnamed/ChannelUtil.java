package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.format.DateFormat;

/**
 * The app's market channel (manifest meta-data "CHANNEL") and small text helpers.
 */
public final class ChannelUtil {

    public static String getChannel(Context c) {
        try {
            ApplicationInfo info = c.getPackageManager().getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.get("CHANNEL") != null) {
                return String.valueOf(info.metaData.get("CHANNEL"));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // no channel
        }
        return "";
    }

    public static boolean is12HourFormat(Context c) {
        return !DateFormat.is24HourFormat(c);
    }

    public static String formatTimeUnit(int v) {
        return v < 10 ? "0" + v : String.valueOf(v);
    }

    /** Puts the app's name where the message has %s. */
    public static String formatWithAppName(String s, String appName) {
        return String.format(s, appName);
    }
}
