package com.tuya.smart.android.base.event;

/**
 * Stand-in for the cloud SDK's NetWorkStatusEvent subscriber interface.
 */
public interface NetWorkStatusEvent {
    void onEvent(NetWorkStatusEventModel model);
}
