package com.tuya.smart.panel.alarm.model;

import com.tuya.smart.android.device.bean.AlarmTimerBean;
import com.tuya.smart.panel.base.bean.AlarmItemBean;

/**
 * Stand-in for the SDK's alarm list model interface (the names its implementers declare).
 */
public interface IAlarmModel {
    void queryAlarmList(String gwId);

    void removeAlarm(AlarmItemBean item);

    void updateAlarmStatus(AlarmTimerBean bean, int status);
}
