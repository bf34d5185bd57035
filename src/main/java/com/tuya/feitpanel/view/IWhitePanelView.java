package com.tuya.feitpanel.view;

import java.util.List;

import unnamed.RecommendBean;

/**
 * Description：这种几个面板都是负责UI更新，所有数据存与取均在model中;
 **/
public interface IWhitePanelView {
    /**
     * 更新白纯光滑杆的位置
     */
    void updateBrightnessProcess(float percent, boolean withAnimate);

    /**
     * 更新常用色
     */
    void updateRecommendList(List<RecommendBean> recommendList);

    /**
     * 更新设备名称
     */
    void updateDeviceName(String deviceName);
}
