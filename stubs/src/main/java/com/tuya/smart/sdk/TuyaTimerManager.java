/*
 * Each method puts task and devId into a version 1.0 ApiParams, adds its own fields and sends it
 * through asyncRequest; only getTimerWithTask maps a reply, via ResposeMapper.timerTask, while the
 * rest report plain success or the response's error code and message.
 */
package com.tuya.smart.sdk;

import com.tuya.smart.android.network.ApiParams;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.android.timer.response.DpTimerListBean;
import com.tuya.smart.android.timer.response.ResposeMapper;
import com.tuya.smart.sdk.api.IGetTimerWithTaskCallback;
import com.tuya.smart.sdk.api.IResultStatusCallback;

/**
 * Stand-in for the cloud SDK's timer manager: the timers of a named task on a device, kept by
 * the cloud stand-in (CloudMore); answers on the main thread.
 */
public class TuyaTimerManager extends Business {

    public void getTimerWithTask(String taskName, String devId, final IGetTimerWithTaskCallback cb) {
        ApiParams p = task("tuya.m.timer.task.list", taskName, devId);
        asyncRequest(p, DpTimerListBean.class, new ResultListener<DpTimerListBean>() {
            @Override
            public void onFailure(BusinessResponse r, DpTimerListBean result, String apiName) {
                cb.onError(r.getErrorCode(), r.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse r, DpTimerListBean result, String apiName) {
                cb.onSuccess(ResposeMapper.timerTask(result));
            }
        });
    }

    public void addTimer(String taskName, String devId, String loops, String instruct, IResultStatusCallback cb) {
        ApiParams p = task("tuya.m.timer.task.add", taskName, devId);
        p.putPostData("loops", loops);
        p.putPostData("instruct", instruct);
        call(p, cb);
    }

    public void updateTimerStatus(String taskName, String devId, String timerId, String loops, String instruct, IResultStatusCallback cb) {
        ApiParams p = task("tuya.m.timer.task.update", taskName, devId);
        p.putPostData("groupId", timerId);
        p.putPostData("loops", loops);
        p.putPostData("instruct", instruct);
        call(p, cb);
    }

    public void removeTimer(String taskName, String devId, String timerId, IResultStatusCallback cb) {
        ApiParams p = task("tuya.m.timer.remove", taskName, devId);
        p.putPostData("id", timerId);
        call(p, cb);
    }

    public void operateTimer(String taskName, String devId, String timerId, boolean isOpen, IResultStatusCallback cb) {
        ApiParams p = task("tuya.m.timer.status", taskName, devId);
        p.putPostData("id", timerId);
        p.putPostData("status", isOpen ? 1 : 0);
        call(p, cb);
    }

    private static ApiParams task(String api, String taskName, String devId) {
        ApiParams p = new ApiParams(api, "1.0");
        p.putPostData("task", taskName);
        p.putPostData("devId", devId);
        return p;
    }

    private void call(ApiParams p, final IResultStatusCallback cb) {
        asyncRequest(p, null, new ResultListener<Object>() {
            @Override
            public void onFailure(BusinessResponse r, Object result, String apiName) {
                cb.onError(r.getErrorCode(), r.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse r, Object result, String apiName) {
                cb.onSuccess();
            }
        });
    }
}
