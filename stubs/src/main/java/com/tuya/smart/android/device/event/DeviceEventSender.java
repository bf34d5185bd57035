package com.tuya.smart.android.device.event;

import com.tuya.smart.android.base.event.BaseEventSender;

/**
 * Stand-in for the cloud SDK's device event poster.
 */
public class DeviceEventSender extends BaseEventSender {
    public static void deviceListChanged() {
        send(new DeviceListChangeEventModel());
    }
}
