/*
 * Declares the white-light model: brightness as a float percent, power and dimmable queries,
 * reset, and listing or selecting RecommendBean entries.
 */
package com.tuya.feitpanel.model;

import java.util.List;

import unnamed.RecommendBean;

/**
 * Description：白纯光调节
 **/
public interface IWhitePanelModel {
    void setBrightnessPercent(float percent);

    boolean isOn();

    boolean isRecommendSelected(int selected);

    void reset();

    List<RecommendBean> getRecommendList();

    void selectRecommend(RecommendBean bean);

    boolean isDimmable();
}
