/*
 * Static holder for the app context, the debug flag and a ttid, with helpers for version name and
 * app label.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Facts about the app that the cloud half reads; filled by the Application at start.
 */
public final class AppInfo {
    public static boolean isDebug;
    public static String ttid;
    private static Context context;

    /**
     * Must run before getContext, getVersionName or getAppName, which dereference the stored
     * context and throw NullPointerException while it is null.
     */
    public static void init(Context appContext, boolean debug, String appTtid) {
        context = appContext;
        isDebug = debug;
        ttid = appTtid;
    }

    public static Context getContext() {
        return context;
    }

    public static String getVersionName() {
        try {
            // Flag 0 asks for basic package info only; if the package is not found, the empty
            // string is returned.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getAppName() {
        // loadLabel gives a CharSequence; String.valueOf turns it into a String.
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
