package unnamed;

import com.tuya.smart.android.network.ApiParams;
import com.tuya.smart.android.network.Business;

/**
 * Cloud calls about the user's devices and messages.
 */
public class DevInfoBusiness extends Business {

    /** The time stamp (ms) of the user's newest message. */
    public void requestMessageStamp(ResultListener listener) {
        asyncRequest(new ApiParams("tuya.m.msg.stamp", "1.0"), Long.class, listener);
    }
}
