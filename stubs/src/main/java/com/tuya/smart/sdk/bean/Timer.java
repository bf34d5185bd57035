package com.tuya.smart.sdk.bean;

/**
 * Stand-in for the cloud SDK's timer: one timed instruction (time, data points as JSON) of the
 * timer timerId, with its loops and status.
 */
public class Timer {
    private String timerId;
    private String loops;
    private String value;
    private String time;
    private int status;

    public Timer(String timerId, String loops, String value, String time, int status) {
        this.timerId = timerId;
        this.loops = loops;
        this.value = value;
        this.time = time;
        this.status = status;
    }

    public String getTimerId() { return timerId; }
    public String getLoops() { return loops; }
    public String getValue() { return value; }
    public String getTime() { return time; }
    public int getStatus() { return status; }
}
