/*
 * Control of one device: listener, dps publishing, removal.
 */
package com.tuya.smart.sdk.api;

import com.tuya.smart.android.hardware.model.IControlCallback;

/**
 * Stand-in for the cloud SDK's ITuyaDevice.
 */
public interface ITuyaDevice {
    void registerDevListener(IDevListener l);

    void unRegisterDevListener();

    void publishDps(String dps, IControlCallback cb);

    void removeDevice(IControlCallback cb);

    void onDestroy();
}
