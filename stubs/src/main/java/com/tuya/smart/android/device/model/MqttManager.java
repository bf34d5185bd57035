package com.tuya.smart.android.device.model;

import com.tuya.smart.sdk.CloudHome;

/**
 * Stand-in for the cloud SDK's MQTT link: reconnecting succeeds while the network is up.
 */
public final class MqttManager {
    public static void reConnectMqtt() {
        CloudHome.get().reconnect();
    }
}
