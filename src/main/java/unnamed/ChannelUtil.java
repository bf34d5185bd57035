package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.format.DateFormat;

import java.util.Locale;

/**
 * Small text helpers about the app build and the user's locale.
 */
public final class ChannelUtil {

    /**
     * The distribution channel named by the manifest meta-data "CHANNEL", or "" when none is set.
     */
    public static String getChannel(Context c) {
        try {
            ApplicationInfo info = c.getPackageManager().getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA);
            Object channel = info.metaData == null ? null : info.metaData.get("CHANNEL");
            return channel == null ? "" : channel.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static boolean is12HourFormat(Context c) {
        return !DateFormat.is24HourFormat(c);
    }

    /** Two digits: 7 gives "07". */
    public static String formatTimeUnit(int v) {
        return String.format(Locale.US, "%02d", v);
    }

    /** Puts the app name where the message has its "%s" placeholder. */
    public static String formatWithAppName(String s, String appName) {
        return s == null ? null : s.replace("%s", appName == null ? "" : appName);
    }
}
