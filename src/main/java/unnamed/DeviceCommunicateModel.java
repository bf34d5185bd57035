/*
 * Single-device channel that wraps an SDK device handle. Incoming data-point updates and network
 * changes go to the inherited handlers, removal of the device calls closeActivity, and commands go
 * out through publishDps.
 */
package unnamed;

import android.util.Log;

import com.tuya.feitpanel.utils.IDeviceProperty;
import com.tuya.smart.android.hardware.model.IControlCallback;
import com.tuya.smart.sdk.TuyaDevice;
import com.tuya.smart.sdk.api.IDevListener;
import com.tuya.smart.sdk.api.ITuyaDevice;

public class DeviceCommunicateModel extends AbstractCommModel {
    private ITuyaDevice tuyaDevice;

    public DeviceCommunicateModel(String devId, IDeviceProperty deviceProperty) {
        super(devId,deviceProperty);
        tuyaDevice=new TuyaDevice(devId);
        // The listener stays registered from construction until disconnect. Online-status and
        // device-info callbacks are ignored; only network status is forwarded.
        tuyaDevice.registerDevListener(new IDevListener() {

            @Override
            public void onDpUpdate(String devId, String dps) {
                handleDps(dps);
            }

            @Override
            public void onRemoved(String devId) {
                closeActivity();
            }

            @Override
            public void onStatusChanged(String devId, boolean online) {

            }


            @Override
            public void onNetworkStatusChanged(String devId, boolean status) {
                notifyOnline(status);
            }

            @Override
            public void onDevInfoUpdate(String devId) {

            }
        });
    }


    @Override
    public void sendCommand(String dps, IControlCallback controlCallback) {
        Log.e("lumen","publishDps "+dps);
        tuyaDevice.publishDps(dps,controlCallback);
    }

    /**
     * The listener is removed before the handle is destroyed, so no more updates reach handleDps
     * during teardown.
     */
    @Override
    public void disconnect() {
        tuyaDevice.unRegisterDevListener();
        tuyaDevice.onDestroy();
    }
}
