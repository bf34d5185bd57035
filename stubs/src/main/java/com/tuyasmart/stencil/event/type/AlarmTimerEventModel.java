package com.tuyasmart.stencil.event.type;

import com.tuya.smart.android.device.bean.AlarmTimerBean;

/**
 * Stand-in for the SDK's timer event: what happened (ADD, MODIFY, DELETE) to which timer.
 */
public class AlarmTimerEventModel {
    public static final int ADD = 1;
    public static final int MODIFY = 2;
    public static final int DELETE = 3;

    private final int type;
    private final AlarmTimerBean bean;

    public AlarmTimerEventModel(int type, AlarmTimerBean bean) {
        this.type = type;
        this.bean = bean;
    }

    public int getType() { return type; }
    public AlarmTimerBean getBean() { return bean; }
}
