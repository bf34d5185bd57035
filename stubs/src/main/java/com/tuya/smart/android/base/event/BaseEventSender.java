package com.tuya.smart.android.base.event;

import com.tuya.smart.android.base.TuyaSmartSdk;

/**
 * Stand-in for the cloud SDK's event poster: everything goes on the one SDK bus.
 */
public class BaseEventSender {
    public static void send(Object event) {
        TuyaSmartSdk.getEventBus().post(event);
    }
}
