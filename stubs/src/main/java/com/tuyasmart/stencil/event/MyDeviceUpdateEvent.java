package com.tuyasmart.stencil.event;

import com.tuyasmart.stencil.event.type.MyDeviceListUpdateModel;

/**
 * Stand-in for the SDK's MyDeviceUpdateEvent subscriber interface.
 */
public interface MyDeviceUpdateEvent {
    void onEventMainThread(MyDeviceListUpdateModel model);
}
