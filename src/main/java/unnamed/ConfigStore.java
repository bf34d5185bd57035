package unnamed;

import android.preference.PreferenceManager;

import com.tuyasmart.stencil.app.StencilApp;

/**
 * Text settings of the cloud half, in the app's default preferences.
 */
public final class ConfigStore {

    public static String getString(String key, String def) {
        return PreferenceManager.getDefaultSharedPreferences(StencilApp.context).getString(key, def);
    }

    public static void putString(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(StencilApp.context).edit().putString(key, value).apply();
    }
}
