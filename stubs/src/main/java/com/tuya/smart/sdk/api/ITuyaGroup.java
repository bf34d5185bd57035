/*
 * Group control: listener, dps publishing, members, renaming, dismissal.
 */
package com.tuya.smart.sdk.api;

import com.tuya.smart.android.hardware.model.IControlCallback;

import java.util.List;

/**
 * Stand-in for the cloud SDK's ITuyaGroup.
 */
public interface ITuyaGroup {
    void registerGroupListener(IGroupListener l);

    void unRegisterGroupListener();

    void publishDps(String dps, IControlCallback cb);

    void dismissGroup(IControlCallback cb);

    void getGroupDevList(IGetDevicesInGroupCallback cb);

    void updateGroupRelations(List<String> devIds, IControlCallback cb);

    void updateGroupName(String name, IControlCallback cb);

    void onDestroy();
}
