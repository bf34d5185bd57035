package com.tuya.smart.panel.alarm.view;

import com.tuya.smart.android.device.bean.AlarmTimerBean;
import com.tuya.smart.panel.base.bean.AlarmItemBean;

import java.util.List;

/**
 * Stand-in for the SDK's alarm list view interface.
 */
public interface IAlarmListView {
    void update(List<AlarmTimerBean> list);

    void delete(AlarmItemBean item);

    void updateListSwitchButton(AlarmTimerBean bean);

    int getTitleColorSegment();
}
