package com.tuya.smart.android.device.event;

/**
 * Stand-in for the cloud SDK's GwRelationEvent subscriber interface.
 */
public interface GwRelationEvent {
    void onEventMainThread(GwRelationUpdateEventModel model);
}
