package unnamed;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.tuyasmart.stencil.app.StencilApp;

/**
 * The app's default preferences (the store Preferences uses) for the cloud half's flags.
 */
public final class SpUtil {

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(StencilApp.context);
    }

    public static boolean getBoolean(String key) {
        return prefs().getBoolean(key, false);
    }

    public static String getString(String key) {
        return prefs().getString(key, null);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    /** Booleans are kept as booleans, anything else as text. */
    public static void put(String key, Object value) {
        if (value instanceof Boolean) {
            putBoolean(key, (Boolean) value);
        } else {
            putString(key, value == null ? null : String.valueOf(value));
        }
    }
}
