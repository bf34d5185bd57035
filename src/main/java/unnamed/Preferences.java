/*
 * Static helpers that read and write single values in the app's default SharedPreferences, fetched
 * from AppManager's application context on every call. Writes use apply, which updates the
 * in-memory values at once and saves to disk in the background.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;

public final class Preferences {
    public static SharedPreferences getDefaultPrefs() {
        Context ctx = AppManager.getAppContext();
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    /**
     * Removing a key that is not present leaves the preferences unchanged.
     */
    public static void remove(String prefKey) {
        SharedPreferences prefs = getDefaultPrefs();
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove(prefKey);
        edit.apply();
    }

    public static void putString(String prefKey, String prefVal) {
        SharedPreferences prefs = getDefaultPrefs();
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(prefKey, prefVal);
        edit.apply();
    }

    /**
     * Returns defValue when the key is absent; a key stored with a different type makes these
     * getters throw ClassCastException.
     */
    @Nullable
    public static String getString(String prefKey, @Nullable String defValue) {
        return getDefaultPrefs().getString(prefKey, defValue);
    }

    public static int getInt(String prefKey, int defValue) {
        return getDefaultPrefs().getInt(prefKey, defValue);
    }

    public static void putInt(String prefKey, int prefVal) {
        SharedPreferences prefs = getDefaultPrefs();
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(prefKey, prefVal);
        edit.apply();
    }

    public static boolean getBoolean(String prefKey, boolean defValue) {
        return getDefaultPrefs().getBoolean(prefKey, defValue);
    }

    public static void putBoolean(String prefKey, boolean prefVal) {
        SharedPreferences prefs = getDefaultPrefs();
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(prefKey, prefVal);
        edit.apply();
    }
}
