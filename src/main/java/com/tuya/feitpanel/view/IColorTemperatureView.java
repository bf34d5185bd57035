/*
 * Declares the callbacks a colour-temperature panel view receives: brightness and temperature
 * positions as floats, the device name and a RecommendBean list.
 */
package com.tuya.feitpanel.view;

import java.util.List;

import unnamed.RecommendBean;

/**
 * Description：和白纯光面板唯一的差别在于多了一个色温调节，
 * 连动关系需要在外部
 **/
public interface IColorTemperatureView {

    void updateBrightnessPercent(float percent);

    void updateDeviceName(String deviceName);

    void updateRecommendList(List<RecommendBean> recommendList);

    void updateTemperaturePercent(float percentTemperature);
}
