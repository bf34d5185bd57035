package com.tuyasmart.stencil.bean;

import com.alibaba.fastjson.JSONObject;

/**
 * Stand-in for the SDK's shortcut target: one data point (dpId) of a light or of a group
 * (groupId, -1 for none), its label, how to show it and its current value.
 */
public class DpOperateBean {
    private String devId;
    private long groupId = -1;
    private String dpId;
    private String name;
    private String showType;
    private Object curDpValue;

    public String getDevId() { return devId; }
    public void setDevId(String v) { devId = v; }
    public long getGroupId() { return groupId; }
    public void setGroupId(long v) { groupId = v; }
    public String getDpId() { return dpId; }
    public void setDpId(String v) { dpId = v; }
    public String getName() { return name; }
    public void setName(String v) { name = v; }
    public String getShowType() { return showType; }
    public void setShowType(String v) { showType = v; }
    public Object getCurDpValue() { return curDpValue; }
    public void setCurDpValue(Object v) { curDpValue = v; }

    /** The data points to send to set this one to value, e.g. {"3":140}. */
    public String getDps(Object value) {
        JSONObject dps = new JSONObject();
        dps.put(dpId, value);
        return dps.toJSONString();
    }
}
