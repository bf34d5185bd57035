package com.tuya.smart.android.device.event;

/**
 * Stand-in for the cloud SDK's DeviceListChangeEvent subscriber interface.
 */
public interface DeviceListChangeEvent {
    void onEventMainThread(DeviceListChangeEventModel model);
}
