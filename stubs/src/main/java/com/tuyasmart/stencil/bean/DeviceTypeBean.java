package com.tuyasmart.stencil.bean;

/**
 * Stand-in for the SDK's device-type (category) bean.
 */
public class DeviceTypeBean {
}
