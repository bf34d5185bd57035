package com.tuyasmart.stencil.event.type;

import com.tuya.smart.sdk.bean.DeviceBean;

/**
 * Stand-in for the SDK's "device added" event; source "1" is the home screen.
 */
public class AddDeviceEventModel {
    private final String source;
    private final DeviceBean bean;

    public AddDeviceEventModel(String source, DeviceBean bean) {
        this.source = source;
        this.bean = bean;
    }

    public String getSource() { return source; }
    public DeviceBean getBean() { return bean; }
}
