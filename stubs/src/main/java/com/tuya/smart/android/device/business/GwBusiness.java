package com.tuya.smart.android.device.business;

import com.tuya.smart.android.device.bean.AlarmTimerBean;
import com.tuya.smart.android.network.ApiParams;
import com.tuya.smart.android.network.Business;

import java.util.ArrayList;

/**
 * Stand-in for the cloud SDK's gateway requests: the timers of a device (gwId = devId here),
 * kept by the cloud stand-in (CloudMore).
 */
public class GwBusiness extends Business {

    public void getAlarmTimerList(String gwId, ResultListener<ArrayList<AlarmTimerBean>> l) {
        ApiParams p = new ApiParams("tuya.m.timer.gw.list", "1.0");
        p.putPostData("gwId", gwId);
        asyncRequest(p, (Class) ArrayList.class, l);
    }

    public void removeAlarmTimer(String timerId, ResultListener<Boolean> l) {
        ApiParams p = new ApiParams("tuya.m.timer.remove", "1.0");
        p.putPostData("id", timerId);
        asyncRequest(p, null, l);
    }

    public void updateAlarmTimerStatus(String timerId, int status, ResultListener<Boolean> l) {
        ApiParams p = new ApiParams("tuya.m.timer.status", "1.0");
        p.putPostData("id", timerId);
        p.putPostData("status", status);
        asyncRequest(p, null, l);
    }

    public void addAlarmTimer(String gwId, String devId, AlarmTimerBean bean, ResultListener<Integer> l) {
        asyncRequest(timer("tuya.m.timer.gw.add", gwId, devId, bean), Integer.class, l);
    }

    public void updateAlarmTimer(String gwId, String devId, AlarmTimerBean bean, ResultListener<Boolean> l) {
        asyncRequest(timer("tuya.m.timer.gw.update", gwId, devId, bean), null, l);
    }

    private static ApiParams timer(String api, String gwId, String devId, AlarmTimerBean bean) {
        ApiParams p = new ApiParams(api, "1.0");
        p.putPostData("gwId", gwId);
        p.putPostData("devId", devId);
        p.putPostData("id", bean.getId());
        p.putPostData("loops", bean.getLoops());
        p.putPostData("value", bean.getValue());
        p.putPostData("time", bean.getTime());
        return p;
    }
}
