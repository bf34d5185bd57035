package com.tuya.smart.android.hardware.intranet.bean;

/**
 * Stand-in for the cloud SDK's local hub gateway bean.
 */
public class HgwBean {
    public String version;
}
