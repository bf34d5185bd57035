/*
 * Manages timers for a device group through TimerGroupBusiness: listing, creating, editing,
 * switching on or off, and removing them. Listing and saving report to SDK-style callbacks, each
 * guarded against null. Status changes and removal post Messages to a SafeHandler passed with each
 * call, using the same what codes as the gateway alarm model. A saved timer is sent as a JSON list
 * of two instructions: the on bean's values at its time, then a fixed off instruction at the off
 * bean's time. Timers are addressed by the on bean's groupId, and destroy releases the shared
 * business object.
 */
package unnamed;

import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tuya.smart.android.common.utils.SafeHandler;
import com.tuya.smart.android.device.bean.AlarmTimerBean;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.android.timer.response.DpTimerListBean;
import com.tuya.smart.android.timer.response.ResposeMapper;
import com.tuya.smart.panel.base.bean.AlarmItemBean;
import com.tuya.smart.sdk.api.ICreateGroupAlarmCallback;
import com.tuya.smart.sdk.api.IGetTimerWithTaskCallback;
import com.tuya.smart.sdk.api.IResultStatusCallback;
import com.tuyasmart.stencil.bean.AlarmTimerWrapperBean;
import com.tuyasmart.stencil.bean.DpTimerBean;

import java.util.ArrayList;

/**
 * 分组定时
 */
public class GroupAlarmRepository {

    /**
     * One business object serves every call and is released in destroy.
     */
    private TimerGroupBusiness timerBusiness = new TimerGroupBusiness();

    public void queryTimerTask(long groupId, final IGetTimerWithTaskCallback callback) {

        // ResposeMapper.timerTask converts the server's DpTimerListBean into the TimerTask the
        // callback expects. With a null callback the request still runs and its result is dropped.
        timerBusiness.listGroupTimers(groupId, new Business.ResultListener<DpTimerListBean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, DpTimerListBean dpTimerListBean, String apiName) {
                if (callback != null) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, DpTimerListBean dpTimerListBean, String apiName) {
                if (callback != null) {
                    callback.onSuccess(ResposeMapper.timerTask(dpTimerListBean));
                }
            }
        });

    }

    public void addGroupAlarm(long groupId, final AlarmTimerWrapperBean alarmTimerWrapperBean, final ICreateGroupAlarmCallback callback) {

        // Both beans must be non-null. The on bean supplies values, time and loops; the off bean
        // supplies only its time.
        AlarmTimerBean alarmTimerBean = alarmTimerWrapperBean.getAlarmTimerBeanOn();
        AlarmTimerBean alarmTimerBeanOff = alarmTimerWrapperBean.getAlarmTimerBeanOff();

        ArrayList<DpTimerBean> instruct = new ArrayList<>();
        DpTimerBean dpTimerBean = new DpTimerBean();
        // getValue must return JSON object text, whose keys and values become the dps of the first
        // instruction.
        dpTimerBean.setDps(JSONObject.parseObject(alarmTimerBean.getValue()));
        dpTimerBean.setTime(alarmTimerBean.getTime());
        instruct.add(dpTimerBean);

        DpTimerBean dpTimerBeanOff = new DpTimerBean();
        // The second instruction sets data point "1" to false at the off time, whatever the on
        // bean held. For example, on value {"1":true} at 07:00 with off time 08:00 gives two
        // entries: dps {"1":true} at 07:00, then dps {"1":false} at 08:00.
        dpTimerBeanOff.setDps(JSONObject.parseObject("{\"1\":false}"));
        dpTimerBeanOff.setTime(alarmTimerBeanOff.getTime());
        instruct.add(dpTimerBeanOff);

        // Loops come only from the on bean; the off bean's loops are not sent.
        timerBusiness.addGroupTimer(groupId, alarmTimerBean.getLoops(), JSON.toJSONString(instruct), new Business.ResultListener<String>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, String s, String apiName) {
                if (callback != null) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, String s, String apiName) {
                if (callback != null) {
                    // The returned string is ignored, and on success the callback always receives
                    // 1.
                    callback.onSuccess(1);
                }
            }
        });

    }

    /**
     * The instruction list matches addGroupAlarm, so keep the two in step. The request carries
     * the group id, the timer id (the on bean's groupId), the loops and the instructions.
     */
    public void updateGroupAlarm(long groupId, final AlarmTimerWrapperBean alarmTimerWrapperBean, final IResultStatusCallback callback) {

        AlarmTimerBean alarmTimerBean = alarmTimerWrapperBean.getAlarmTimerBeanOn();
        AlarmTimerBean alarmTimerBeanOff = alarmTimerWrapperBean.getAlarmTimerBeanOff();

        ArrayList<DpTimerBean> instruct = new ArrayList<>();
        DpTimerBean dpTimerBean = new DpTimerBean();
        dpTimerBean.setDps(JSONObject.parseObject(alarmTimerBean.getValue()));
        dpTimerBean.setTime(alarmTimerBean.getTime());
        instruct.add(dpTimerBean);

        DpTimerBean dpTimerBeanOff = new DpTimerBean();
        dpTimerBeanOff.setDps(JSONObject.parseObject("{\"1\":false}"));
        dpTimerBeanOff.setTime(alarmTimerBeanOff.getTime());
        instruct.add(dpTimerBeanOff);

        timerBusiness.updateGroupTimer(groupId, alarmTimerBean.getGroupId(), alarmTimerBean.getLoops(), JSON.toJSONString(instruct), new Business.ResultListener<String>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, String s, String apiName) {
                if (callback != null) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, String s, String apiName) {
                if (callback != null) {
                    // A success whose body is null is reported as an error, using the response's
                    // code and message.
                    if (s != null) {
                        callback.onSuccess();
                    } else {
                        callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                    }
                }
            }
        });

    }

    public void updateGroupAlarmStatus(long groupId, final AlarmTimerBean alarmTimerBean, final int status, final SafeHandler handler) {

        // Failure posts 96 with the bean and success posts 95 with it, as in the gateway model.
        // The handler is used without a null check, unlike the callbacks above, so it must be
        // non-null.
        timerBusiness.updateGroupStatus(groupId, alarmTimerBean.getGroupId(), status, new Business.ResultListener<String>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, String s, String apiName) {
                Message msg = MessageUtil.getMessage(96, bizResponse, alarmTimerBean);
                handler.sendMessage(msg);
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, String s, String apiName) {
                // The bean's status changes only when the server returned a non-null string; 95 is
                // posted either way.
                if (s != null) {
                    alarmTimerBean.setStatus(status);
                }

                Message msg = MessageUtil.getMessage(95, alarmTimerBean);
                handler.sendMessage(msg);
            }
        });

    }

    public void removeGroupAlarm(long groupId, final AlarmItemBean alarmItemBean, final SafeHandler handler) {

        // getTimeOn must be non-null, because its groupId is the timer id. Success posts 97 with
        // the item itself; failure posts 98 built from the response.
        timerBusiness.removeGroupTimer(groupId, alarmItemBean.getTimeOn().getGroupId(), new Business.ResultListener<String>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, String s, String apiName) {
                Message msg = MessageUtil.getMessage(98, bizResponse);
                handler.sendMessage(msg);
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, String s, String apiName) {
                Message msg = new Message();
                msg.what = 97;
                msg.obj = alarmItemBean;
                handler.sendMessage(msg);
            }

        });

    }

    public void destroy() {
        if (timerBusiness != null) {
            timerBusiness.onDestroy();
        }
    }

}
