/*
 * Device event callbacks, each given the devId.
 */
package com.tuya.smart.sdk.api;

/**
 * Stand-in for the cloud SDK's IDevListener.
 */
public interface IDevListener {
    void onDpUpdate(String devId, String dps);

    void onRemoved(String devId);

    void onStatusChanged(String devId, boolean online);

    void onNetworkStatusChanged(String devId, boolean status);

    void onDevInfoUpdate(String devId);
}
