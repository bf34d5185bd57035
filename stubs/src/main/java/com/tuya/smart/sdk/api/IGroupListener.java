package com.tuya.smart.sdk.api;

/**
 * Stand-in for the cloud SDK's IGroupListener.
 */
public interface IGroupListener {
    void onDpUpdate(String dps);

    void onStatusChanged(boolean online);

    void onNetworkStatusChanged(boolean online);
}
