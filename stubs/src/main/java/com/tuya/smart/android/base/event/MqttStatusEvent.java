package com.tuya.smart.android.base.event;

/**
 * Stand-in for the cloud SDK's MqttStatusEvent subscriber interface.
 */
public interface MqttStatusEvent {
    void onEvent(MqttStatusEventModel model);
}
