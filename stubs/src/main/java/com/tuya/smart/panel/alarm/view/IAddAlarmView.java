package com.tuya.smart.panel.alarm.view;

import com.tuyasmart.stencil.bean.AlarmDpBean;

import java.util.List;

/**
 * Stand-in for the SDK's alarm editor view interface.
 */
public interface IAddAlarmView {
    enum TIME_MODE { MODE_12, MODE_24 }

    void update(List<AlarmDpBean> list);

    void updateTimeMode(TIME_MODE mode);

    int getTitleSegmentColor();

    int getHourOn();

    int getMinuteOn();

    int getHourOff();

    int getMinuteOff();

    void setRepeatShowTime(String loops);
}
