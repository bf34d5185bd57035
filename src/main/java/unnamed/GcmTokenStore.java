/*
 * Saves the push token to a private preferences file through static state. init must run before
 * saveToken, or prefs is still null and the call throws.
 */
package unnamed;

import android.content.Context;

public class GcmTokenStore {

    private static PrefsHelper prefs;

    private static String tokenKey = "PREFS_TOKEN";

    public static void init(Context context) {
        prefs = new PrefsHelper(context, "GcmPreference");
    }

    public static void saveToken(String token) {
        prefs.setString(tokenKey, token);
    }


}
