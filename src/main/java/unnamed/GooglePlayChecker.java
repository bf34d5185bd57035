/*
 * Reports whether Google Play services are usable on this device and logs the raw status code for
 * diagnosis.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class GooglePlayChecker {

    public static boolean isGooglePlayAvailable(Context context) {
        // Get the Google API Lib instance
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        // Get the connect result code(GooglePlayServices service status code)
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(context);
        Log.d("Util", "google play service check status --->" + resultCode);
        // Any code other than SUCCESS returns false, including codes that mean the service is
        // missing, disabled or out of date.
        if (resultCode != ConnectionResult.SUCCESS) {
            return false;
        } else {
            return true;
        }
    }
}
