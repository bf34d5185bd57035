package com.tuyasmart.stencil.event;

import com.tuyasmart.stencil.event.type.DeviceTypeEventModel;

/**
 * Stand-in for the SDK's DeviceTypeEvent subscriber interface.
 */
public interface DeviceTypeEvent {
    void onEvent(DeviceTypeEventModel model);
}
