package com.tuyasmart.stencil.bean;

import com.tuya.smart.android.device.bean.AlarmTimerBean;

import java.io.Serializable;
import java.util.List;

/**
 * Stand-in for the SDK's alarm editor input: mode (0 new, 1 edit), the on/off timers, the device
 * or group they belong to and the data points they can set.
 */
public class AlarmTimerWrapperBean implements Serializable {
    private int mode;
    private AlarmTimerBean alarmTimerBeanOn;
    private AlarmTimerBean alarmTimerBeanOff;
    private String gwId;
    private String devId;
    private long groupId = -1;
    private List<AlarmDpBean> alarmDpBeanList;

    public int getMode() { return mode; }
    public void setMode(int m) { mode = m; }
    public AlarmTimerBean getAlarmTimerBeanOn() { return alarmTimerBeanOn; }
    public void setAlarmTimerBeanOn(AlarmTimerBean b) { alarmTimerBeanOn = b; }
    public AlarmTimerBean getAlarmTimerBeanOff() { return alarmTimerBeanOff; }
    public void setAlarmTimerBeanOff(AlarmTimerBean b) { alarmTimerBeanOff = b; }
    public String getGwId() { return gwId; }
    public void setGwId(String g) { gwId = g; }
    public String getDevId() { return devId; }
    public void setDevId(String d) { devId = d; }
    public long getGroupId() { return groupId; }
    public void setGroupId(long g) { groupId = g; }
    public List<AlarmDpBean> getAlarmDpBeanList() { return alarmDpBeanList; }
    public void setAlarmDpBeanList(List<AlarmDpBean> l) { alarmDpBeanList = l; }
}
