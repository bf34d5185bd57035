/*
 * Creates and edits timers of a named task through TuyaTimerManager and posts each outcome to the
 * constructor's SafeHandler. Success carries the wrapper's on bean, and failure carries a Result
 * holding the SDK's error code and message. Both calls build the same two-instruction JSON list:
 * the on bean's values at its time, then a fixed off instruction at the off bean's time. Loops
 * come from the on bean only. The task name is fixed at construction, while the device id comes
 * from each wrapper.
 */
package unnamed;

import android.content.Context;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tuya.smart.android.common.utils.SafeHandler;
import com.tuya.smart.android.device.bean.AlarmTimerBean;
import com.tuya.smart.android.mvp.bean.Result;
import com.tuya.smart.android.mvp.model.BaseModel;
import com.tuya.smart.panel.alarm.model.IAlarmSettingModel;
import com.tuya.smart.sdk.TuyaTimerManager;
import com.tuya.smart.sdk.api.IResultStatusCallback;
import com.tuyasmart.stencil.bean.AlarmTimerWrapperBean;
import com.tuyasmart.stencil.bean.DpTimerBean;

import java.util.ArrayList;

public class TaskAlarmSettingModel extends BaseModel implements IAlarmSettingModel {

    /**
     * Shared by both calls; onDestroy does not release it.
     */
    private TuyaTimerManager timerManager = new TuyaTimerManager();

    private String taskName;

    public TaskAlarmSettingModel(Context context, SafeHandler handler, String taskName) {
        super(context, handler);
        this.taskName = taskName;
    }

    @Override
    public void addAlarm(final AlarmTimerWrapperBean alarmTimerWrapperBean) {

        // Both beans must be non-null, and the on bean's value must be JSON object text for
        // parseObject.
        AlarmTimerBean alarmTimerBean = alarmTimerWrapperBean.getAlarmTimerBeanOn();
        AlarmTimerBean alarmTimerBeanOff = alarmTimerWrapperBean.getAlarmTimerBeanOff();

        ArrayList<DpTimerBean> instruct = new ArrayList<>();
        DpTimerBean dpTimerBean = new DpTimerBean();
        dpTimerBean.setDps(JSONObject.parseObject(alarmTimerBean.getValue()));
        dpTimerBean.setTime(alarmTimerBean.getTime());
        instruct.add(dpTimerBean);

        DpTimerBean dpTimerBeanOff = new DpTimerBean();
        // The off instruction always sets data point "1" to false, regardless of the on values.
        // updateAlarm builds the same pair, so change the two together.
        dpTimerBeanOff.setDps(JSONObject.parseObject("{\"1\":false}"));
        dpTimerBeanOff.setTime(alarmTimerBeanOff.getTime());
        instruct.add(dpTimerBeanOff);

        // Success posts what 12 with the on bean that was sent; failure posts what 13 with a
        // Result.
        timerManager.addTimer(taskName, alarmTimerWrapperBean.getDevId(), alarmTimerBean.getLoops(), JSON.toJSONString(instruct), new IResultStatusCallback() {

            @Override
            public void onSuccess() {
                Message msg = new Message();
                msg.what = 12;
                msg.obj = alarmTimerWrapperBean.getAlarmTimerBeanOn();
                mHandler.sendMessage(msg);
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                Result result = new Result();
                result.errorCode = errorCode;
                result.error = errorMsg;

                Message msg = new Message();
                msg.what = 13;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }

        });

    }

    @Override
    public void updateAlarm(final AlarmTimerWrapperBean alarmTimerWrapperBean) {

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

        // The timer is addressed by the on bean's groupId, where TaskAlarmModel stores the timer
        // id when it lists timers. Despite the method name, the whole schedule is sent again:
        // loops plus the two instructions.
        timerManager.updateTimerStatus(taskName, alarmTimerWrapperBean.getDevId(), alarmTimerBean.getGroupId(), alarmTimerBean.getLoops(),
                JSON.toJSONString(instruct), new IResultStatusCallback() {

                    @Override
                    public void onSuccess() {
                        Message msg = new Message();
                        // Update success uses what 14 and failure uses 15, distinct from
                        // addAlarm's 12 and 13.
                        msg.what = 14;
                        msg.obj = alarmTimerWrapperBean.getAlarmTimerBeanOn();
                        mHandler.sendMessage(msg);
                    }

                    @Override
                    public void onError(String errorCode, String errorMsg) {
                        Result result = new Result();
                        result.errorCode = errorCode;
                        result.error = errorMsg;

                        Message msg = new Message();
                        msg.what = 15;
                        msg.obj = result;
                        mHandler.sendMessage(msg);
                    }

                });
    }

    @Override
    public void onDestroy() {

    }

}
