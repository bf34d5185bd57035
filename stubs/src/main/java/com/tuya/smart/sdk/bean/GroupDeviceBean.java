package com.tuya.smart.sdk.bean;

/**
 * Stand-in for the cloud SDK's group-editing row: a device and whether it is in the group.
 */
public class GroupDeviceBean {
    private final DeviceBean deviceBean;
    private boolean checked;

    public GroupDeviceBean(DeviceBean deviceBean, boolean checked) {
        this.deviceBean = deviceBean;
        this.checked = checked;
    }

    public DeviceBean getDeviceBean() { return deviceBean; }
    public boolean isChecked() { return checked; }
    public void setChecked(boolean c) { checked = c; }
}
