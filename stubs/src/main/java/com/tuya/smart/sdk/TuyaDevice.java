/*
 * Forwards each call for one device id to the shared in-memory CloudHome; no command reaches a
 * real device, unlike the SDK.
 */
package com.tuya.smart.sdk;

import com.tuya.smart.android.hardware.model.IControlCallback;
import com.tuya.smart.sdk.api.IDevListener;
import com.tuya.smart.sdk.api.ITuyaDevice;

/**
 * Stand-in for the cloud SDK's handle on one device of the home (CloudHome).
 */
public class TuyaDevice implements ITuyaDevice {
    private final String devId;
    private IDevListener listener;

    public TuyaDevice(String devId) {
        this.devId = devId;
    }

    @Override
    public void registerDevListener(IDevListener l) {
        unRegisterDevListener();
        listener = l;
        CloudHome.get().addDevListener(devId, l);
    }

    @Override
    public void unRegisterDevListener() {
        if (listener != null) {
            CloudHome.get().removeDevListener(devId, listener);
            listener = null;
        }
    }

    @Override
    public void publishDps(String dps, IControlCallback cb) {
        CloudHome.get().publish(devId, dps, cb);
    }

    @Override
    public void removeDevice(IControlCallback cb) {
        CloudHome.get().removeDevice(devId, cb);
    }

    @Override
    public void onDestroy() {
        unRegisterDevListener();
    }

    /** Renames the device (the "more" menu's rename). */
    public void renameDevice(String name, IControlCallback cb) {
        try {
            CloudHome.get().more().rename(devId, name);
            CloudHome.get().ok(cb);
        } catch (CloudHome.ApiException e) {
            CloudHome.get().fail(cb, e.code, e.getMessage());
        }
    }
}
