package com.tuya.smart.panel.base.model;

import android.content.Context;

import com.tuyasmart.stencil.bean.MenuBean;

import java.util.List;

/**
 * Stand-in for the SDK's "more" menu model interface.
 */
public interface IPanelMoreModel {
    List<MenuBean> getMenus(Context context, String devId, int moreType, String devFrom);
}
