package com.tuya.feitpanel.view;

import unnamed.ColorEventModel;

/**
 * Description：这种几个面板都是负责UI更新，所有数据存与取均在model中;
 * 和属性面板最大的区别在于有一个饱和度
 **/
public interface IColorPanelView {
    /**
     * Colour and its hue arrive together in a single update.
     */
    void updateColorPanel(int color, float hue);

    void updateUsefulColorSelected(ColorEventModel colorEventModel);

    void updateDeviceName(String deviceName);

    /**
     * Brightness arrives as a float, while saturation arrives as an int.
     */
    void updateBrightnessProcess(float process);

    void updateSaturate(int saturate);
}
