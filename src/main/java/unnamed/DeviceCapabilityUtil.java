package unnamed;

import android.content.Context;

import com.tuya.smart.home.R;
import com.tuya.smart.sdk.bean.DeviceBean;

/**
 * Whether a device can be linked to a voice assistant: the app offers it, and the device is the
 * user's own (a shared device is linked by its owner).
 */
public final class DeviceCapabilityUtil {

    public static boolean supportsEcho(Context c, DeviceBean d) {
        return own(d) && c.getResources().getBoolean(R.bool.cloudmore_support_echo);
    }

    public static boolean supportsGoogleHome(Context c, DeviceBean d) {
        return own(d) && c.getResources().getBoolean(R.bool.cloudmore_support_google_home);
    }

    private static boolean own(DeviceBean d) {
        return d != null && !Boolean.TRUE.equals(d.getIsShare());
    }
}
