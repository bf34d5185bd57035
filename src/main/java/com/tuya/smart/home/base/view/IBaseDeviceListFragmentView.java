/*
 * Callbacks a device list screen offers its presenter: show or hide a network tip, replace the
 * grouped device list, decide the empty tip, and bracket loading.
 */
package com.tuya.smart.home.base.view;

import com.tuyasmart.stencil.global.model.IListBackGroundView;

import java.util.List;

import unnamed.DeviceGroupItem;

public interface IBaseDeviceListFragmentView extends IListBackGroundView {
    /**
     * 展示网络异常信息提示
     */
    void showNetWorkTipView(int status);

    /**
     * 隐藏网络异常信息提示
     */
    void hideNetWorkTipView();

    /**
     * 更新设备列表数据
     */
    void updateDeviceData(List<DeviceGroupItem> dataList);

    /**
     * 判读是否显示无数据提示
     */
    boolean isShowBackGroupTip(List<DeviceGroupItem> dataList);

    void loadFinish();

    void loadStart();
}
