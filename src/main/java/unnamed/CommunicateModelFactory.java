/*
 * Chooses the channel for a screen: a group channel when a group id is given, otherwise a
 * single-device channel.
 */
package unnamed;

import android.text.TextUtils;

import com.tuya.feitpanel.model.ICommunicateModel;
import com.tuya.feitpanel.utils.IDeviceProperty;

public class CommunicateModelFactory {
    public  static final ICommunicateModel create(String devId, long extra_group_id,IDeviceProperty deviceProperty){
        AbstractCommModel commModel=null;
        // -1 is the "no group" default the presenters read from extras, and a group id wins even
        // when devId is also set. When neither is present, a RuntimeException is thrown.
        if(extra_group_id!=-1L){
            commModel=new GroupCommunicateModel(devId,extra_group_id,deviceProperty);
        }else {
            if(!TextUtils.isEmpty(devId)){
                commModel=new DeviceCommunicateModel(devId,deviceProperty);
            }
            else {
                throw new RuntimeException("segment fault.");
            }
        }
        return commModel;
    }
}
