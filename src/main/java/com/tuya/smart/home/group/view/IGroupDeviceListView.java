/*
 * Screen callbacks for a group device list: refresh and read the devices, switch to create or edit
 * group views, get or set the name, close, bracket loading.
 */
package com.tuya.smart.home.group.view;

import com.tuya.smart.sdk.bean.GroupDeviceBean;

import java.util.List;

public interface IGroupDeviceListView {
    void updateDeviceList(List<GroupDeviceBean> lightList);

    void showCreateGroupView();

    void showEditGroupView();

    List<GroupDeviceBean> getDeviceList();

    void finishActivity();

    String getGroupName();

    void setGroupName(String groupName);

    /**
     * 用于控制Loading的显示
     */
    void loadStart();

    void loadFinish();
}
