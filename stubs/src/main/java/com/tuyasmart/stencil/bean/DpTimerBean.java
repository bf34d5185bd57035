package com.tuyasmart.stencil.bean;

import java.util.Map;

/**
 * Stand-in for the SDK's timed instruction: the data points to set and the time "HH:mm".
 */
public class DpTimerBean {
    private Map<String, Object> dps;
    private String time;

    public Map<String, Object> getDps() { return dps; }
    public void setDps(Map<String, Object> d) { dps = d; }
    public String getTime() { return time; }
    public void setTime(String t) { time = t; }
}
