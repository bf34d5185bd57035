package com.tuya.smart.android.device.event;

/**
 * Stand-in for the cloud SDK's GwUpdate event (posted when the home's devices or groups change).
 */
public class GwUpdateEventModel {
}
