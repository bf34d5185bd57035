package com.tuya.smart.panel.alarm.model;

import com.tuyasmart.stencil.bean.AlarmTimerWrapperBean;

/**
 * Stand-in for the SDK's alarm saving model interface.
 */
public interface IAlarmSettingModel {
    void addAlarm(AlarmTimerWrapperBean bean);

    void updateAlarm(AlarmTimerWrapperBean bean);
}
