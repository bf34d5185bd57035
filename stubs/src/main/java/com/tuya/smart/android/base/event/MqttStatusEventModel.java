package com.tuya.smart.android.base.event;

/**
 * Stand-in for the cloud SDK's MqttStatus event: whether the link is up.
 */
public class MqttStatusEventModel {
    private final boolean available;

    public MqttStatusEventModel(boolean available) {
        this.available = available;
    }

    public boolean isAvailable() {
        return available;
    }
}
