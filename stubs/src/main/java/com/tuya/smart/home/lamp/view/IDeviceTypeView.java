package com.tuya.smart.home.lamp.view;

import com.tuyasmart.stencil.bean.DeviceTypeBeanWrapper;

import java.util.List;

/**
 * Stand-in for the SDK's device-type list view interface.
 */
public interface IDeviceTypeView {
    void updateTypeList(List<DeviceTypeBeanWrapper> list);

    void showToast(String msg);

    void finishActivity();
}
