package com.tuya.smart.panel.base.view;

import java.util.ArrayList;

/**
 * Stand-in for the SDK's device info view interface: the rows (MenuBean) to show.
 */
public interface IDevInfoView {
    void updateData(ArrayList list);
}
