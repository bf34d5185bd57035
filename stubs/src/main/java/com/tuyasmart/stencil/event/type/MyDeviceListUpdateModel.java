package com.tuyasmart.stencil.event.type;

/**
 * Stand-in for the SDK's "my device list changed" event.
 */
public class MyDeviceListUpdateModel {
}
