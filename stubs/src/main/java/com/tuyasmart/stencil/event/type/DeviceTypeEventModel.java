package com.tuyasmart.stencil.event.type;

import com.tuyasmart.stencil.bean.DeviceTypeBeanWrapper;

/**
 * Stand-in for the SDK's "device type chosen" event; source "1" is the home screen.
 */
public class DeviceTypeEventModel {
    private final String source;
    private final DeviceTypeBeanWrapper wrapper;

    public DeviceTypeEventModel(String source, DeviceTypeBeanWrapper wrapper) {
        this.source = source;
        this.wrapper = wrapper;
    }

    public String getSource() { return source; }
    public DeviceTypeBeanWrapper getWrapper() { return wrapper; }
}
