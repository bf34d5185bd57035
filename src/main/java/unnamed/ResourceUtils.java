/*
 * Reads a colour resource through the support library's ContextCompat helper.
 */
package unnamed;

import android.content.Context;
import android.support.v4.content.ContextCompat;

public final class ResourceUtils {

    public static int getColor(Context c, int colorRes) {
        return ContextCompat.getColor(c, colorRes);
    }
}
