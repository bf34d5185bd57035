package com.tuya.smart.sdk.api;

import com.tuya.smart.sdk.bean.GroupDeviceBean;

import java.util.List;

/**
 * Stand-in for the cloud SDK's IGetDevicesInGroupCallback.
 */
public interface IGetDevicesInGroupCallback {
    void onSuccess(List<GroupDeviceBean> list);

    void onError(String code, String error);
}
