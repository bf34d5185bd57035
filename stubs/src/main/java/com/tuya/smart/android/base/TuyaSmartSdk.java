package com.tuya.smart.android.base;

import com.tuya.smart.sdk.TuyaSdk;

import de.greenrobot.event.EventBus;

/**
 * Stand-in for the cloud SDK's base entry: the one SDK event bus (TuyaSdk's).
 */
public final class TuyaSmartSdk {
    public static EventBus getEventBus() {
        return TuyaSdk.getEventBus();
    }
}
