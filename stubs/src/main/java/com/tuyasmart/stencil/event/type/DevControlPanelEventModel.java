package com.tuyasmart.stencil.event.type;

/**
 * Stand-in for the SDK's "open this device's panel" event.
 */
public class DevControlPanelEventModel {
    private final String gwId;

    public DevControlPanelEventModel(String gwId) {
        this.gwId = gwId;
    }

    public String getGwId() { return gwId; }
}
