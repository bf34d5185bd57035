package com.tuya.smart.android.base.event;

/**
 * Stand-in for the cloud SDK's NetWorkStatus event: whether the link is up.
 */
public class NetWorkStatusEventModel {
    private final boolean available;

    public NetWorkStatusEventModel(boolean available) {
        this.available = available;
    }

    public boolean isAvailable() {
        return available;
    }
}
