/*
 * Group counterpart of the single-device channel. One SDK group handle, built from the group id,
 * receives data-point and network updates and sends commands to the group. devId is passed only to
 * the base class.
 */
package unnamed;

import com.tuya.feitpanel.utils.IDeviceProperty;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.hardware.model.IControlCallback;
import com.tuya.smart.sdk.TuyaGroup;
import com.tuya.smart.sdk.api.IGroupListener;
import com.tuya.smart.sdk.api.ITuyaGroup;

public class GroupCommunicateModel extends AbstractCommModel {
    private ITuyaGroup tuyaGroup;
    public GroupCommunicateModel(String devId, long extra_group_id, IDeviceProperty deviceProperty) {
        super(devId,deviceProperty);
        tuyaGroup= TuyaGroup.newGroupInstance(extra_group_id);
        // Data-point updates and network changes go to the inherited handlers. The online-status
        // callback is ignored, and the group listener has no removal callback that closes the
        // screen.
        tuyaGroup.registerGroupListener(new IGroupListener() {
            @Override
            public void onDpUpdate(String dps) {
                handleDps(dps);

            }

            @Override
            public void onStatusChanged(boolean online) {

            }


            @Override
            public void onNetworkStatusChanged(boolean online) {
                notifyOnline(online);
            }
        });
    }

    @Override
    public void sendCommand(String dps, IControlCallback controlCallback) {
        L.d("GroupCommModel lumen","publishDps "+dps);
        tuyaGroup.publishDps(dps,controlCallback);
    }

    @Override
    public void disconnect() {
        tuyaGroup.unRegisterGroupListener();
        tuyaGroup.onDestroy();
    }
}
