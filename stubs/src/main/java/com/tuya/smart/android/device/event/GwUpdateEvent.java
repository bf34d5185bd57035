package com.tuya.smart.android.device.event;

/**
 * Stand-in for the cloud SDK's GwUpdateEvent subscriber interface.
 */
public interface GwUpdateEvent {
    void onEventMainThread(GwUpdateEventModel model);
}
