/*
 * Declares a contract for device properties: setValue takes raw data, and the other methods return
 * integer data-point ids, a float fraction for a value, a colour-mode flag and display strings for
 * percents, colours, temperatures and daylight values.
 */
package com.tuya.feitpanel.utils;

/**
 * Description：用于设置各种属性，主要是存取的值与界面上的值不一致，要进行转换操作
 **/
public interface IDeviceProperty {

    /**
     * 设置值
     */
    void setValue(Object data);

    /**
     * 最小值
     */
    int getBrightnessDpId();

    /**
     * 当前值
     */
    int getColourDpId();

    /**
     * 格式化百分比的值
     */
    String formatPercent(float percent);

    /**
     * 带单位的值
     */
    String formatColour(int color);

    /**
     * 最小色温
     */
    int getSwitchDpId();

    /**
     * 最大色温
     */
    int getTemperatureDpId();

    /**
     * 获取环形滚动的百分比，0-1之间
     */
    float getPercentOf(int value);

    /**
     * 是否达到了属性要求
     */
    boolean isColourMode();

    /**
     * 格式化值
     */
    String formatDaylight(int value);

    String formatTemperatureValue(int colorTemperature);

    String formatTemperature(Temprature temprature);

    int getModeDpId();

    /**
     * Argument type for formatTemperature.
     */
    enum Temprature {
        SOFT,/*偏白*/
        COOL/*暖黄*/
    }
}
