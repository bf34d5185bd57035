/*
 * Wraps one named private preferences file. A single editor is created at construction and reused
 * for every write.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {

    private SharedPreferences preferences;

    private SharedPreferences.Editor editor;

    @SuppressWarnings("unused")
    private PrefsHelper() {

    }

    public PrefsHelper(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    public void setString(String key, String value) {
        // commit writes synchronously on the calling thread, and its boolean result is discarded.
        editor.putString(key, value).commit();
    }

}
