package com.tuya.smart.android.device.bean;

/**
 * Stand-in for the cloud SDK's wrapper of one device under a gateway.
 */
public class DevWrapperBean {
    private final DevBean devBean;

    public DevWrapperBean(DevBean devBean) {
        this.devBean = devBean;
    }

    public DevBean getDevBean() {
        return devBean;
    }
}
