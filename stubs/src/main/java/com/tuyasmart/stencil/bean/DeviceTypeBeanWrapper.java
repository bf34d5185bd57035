package com.tuyasmart.stencil.bean;

/**
 * Stand-in for the SDK's wrapper of a device type.
 */
public class DeviceTypeBeanWrapper {
    private final DeviceTypeBean bean;

    public DeviceTypeBeanWrapper(DeviceTypeBean b) {
        bean = b;
    }

    public DeviceTypeBean getBean() {
        return bean;
    }
}
