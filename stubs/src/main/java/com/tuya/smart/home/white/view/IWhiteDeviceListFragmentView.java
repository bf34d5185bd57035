package com.tuya.smart.home.white.view;

import com.tuya.smart.home.base.view.IBaseDeviceListFragmentView;

/**
 * Stand-in for the SDK's white-theme device list view: a(true) asks it to refresh its list.
 */
public interface IWhiteDeviceListFragmentView extends IBaseDeviceListFragmentView {
    void a(boolean show);
}
