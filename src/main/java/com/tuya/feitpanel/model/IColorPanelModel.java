/*
 * Declares colour-panel model operations for colour, saturation, reset and power state.
 */
package com.tuya.feitpanel.model;

/**
 * Description：七彩控制
 **/
public interface IColorPanelModel {
    void setColor(int color);

    void setAnyColor(int color);

    void reset();

    boolean isPowerOn();

    void setSaturate(int saturate);
}
