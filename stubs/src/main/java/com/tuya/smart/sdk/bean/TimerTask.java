package com.tuya.smart.sdk.bean;

import java.util.List;

/**
 * Stand-in for the cloud SDK's timers of one task.
 */
public class TimerTask {
    private final List<Timer> timerList;

    public TimerTask(List<Timer> timerList) {
        this.timerList = timerList;
    }

    public List<Timer> getTimerList() {
        return timerList;
    }
}
