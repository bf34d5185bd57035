package com.tuya.smart.android.timer.response;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tuya.smart.sdk.bean.Timer;
import com.tuya.smart.sdk.bean.TimerTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the cloud SDK's reply mapper (name sic): each timed instruction of each stored
 * timer becomes one Timer, in order.
 */
public final class ResposeMapper {

    public static TimerTask timerTask(DpTimerListBean bean) {
        List<Timer> timers = new ArrayList<>();
        if (bean != null) {
            for (DpTimerListBean.Group g : bean.getGroups()) {
                JSONArray instruct = JSON.parseArray(g.instruct);
                for (int i = 0; instruct != null && i < instruct.size(); i++) {
                    JSONObject step = instruct.getJSONObject(i);
                    timers.add(new Timer(g.id, g.loops, JSON.toJSONString(step.getJSONObject("dps")),
                            step.getString("time"), g.status));
                }
            }
        }
        return new TimerTask(timers);
    }
}
