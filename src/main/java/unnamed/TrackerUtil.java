package unnamed;

import android.content.Context;

import com.tuya.smart.android.common.utils.L;

/**
 * Usage events; this build sends them to the log only.
 */
public final class TrackerUtil {

    public static void track(Context c, String event) {
        L.d("TrackerUtil", event);
    }
}
