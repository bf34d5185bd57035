package com.tuyasmart.stencil.event;

import com.tuyasmart.stencil.event.type.AddDeviceEventModel;

/**
 * Stand-in for the SDK's AddDeviceEvent subscriber interface.
 */
public interface AddDeviceEvent {
    void onEvent(AddDeviceEventModel model);
}
