package com.tuya.smart.panel.base.bean;

import com.tuya.smart.android.device.bean.AlarmTimerBean;

/**
 * Stand-in for the SDK's alarm list row: the "on" timer and its "off" partner.
 */
public class AlarmItemBean {
    private final AlarmTimerBean timeOn;
    private final AlarmTimerBean timeOff;

    public AlarmItemBean(AlarmTimerBean timeOn, AlarmTimerBean timeOff) {
        this.timeOn = timeOn;
        this.timeOff = timeOff;
    }

    public AlarmTimerBean getTimeOn() { return timeOn; }
    public AlarmTimerBean getTimeOff() { return timeOff; }
}
