/*
 * Declares a temperature-panel model: percent setting, power query, recommendation selection
 * check, recommendation list and reset.
 */
package com.tuya.feitpanel.model;

import java.util.List;

import unnamed.RecommendBean;

/**
 * Description：色温调节
 **/
public interface IColorTemperatureModel {
    void setTemperaturePercent(float percent);

    boolean isOn();

    boolean isRecommendSelected(int selected);

    void reset();

    List<RecommendBean> getRecommendList();
}
