package com.tuya.smart.panel.base.model;

/**
 * Stand-in for the SDK's device info model interface.
 */
public interface IDevInfoModel {
}
