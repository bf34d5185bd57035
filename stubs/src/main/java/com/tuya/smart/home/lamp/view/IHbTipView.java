package com.tuya.smart.home.lamp.view;

/**
 * Stand-in for the SDK's HomeBrite tip view.
 */
public interface IHbTipView {
    void setVisible(boolean visible);
}
