package com.tuya.smart.home.white.view;

import com.tuya.smart.home.base.view.IHomeView;

/**
 * Stand-in for the SDK's white-theme home view, with the new-message red dot.
 */
public interface IWhiteHomeView extends IHomeView {
    void setVisibilityOfRedDot(boolean visible);
}
