/*
 * Lists, removes and switches on or off the timers of a named task on one device through
 * TuyaTimerManager. Results go to the constructor's SafeHandler with the what codes the gateway
 * alarm model uses: 99/100 for the list, 97/98 for removal and 95/96 for status. The task name and
 * device id are fixed at construction and sent with every call. Each SDK Timer becomes an
 * AlarmTimerBean whose groupId holds the timer id. Removal and status changes read that id back
 * from groupId, so beans passed to them must carry the timer id there.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.tuya.smart.android.common.utils.SafeHandler;
import com.tuya.smart.android.device.bean.AlarmTimerBean;
import com.tuya.smart.android.mvp.bean.Result;
import com.tuya.smart.android.mvp.model.BaseModel;
import com.tuya.smart.panel.alarm.model.IAlarmModel;
import com.tuya.smart.panel.base.bean.AlarmItemBean;
import com.tuya.smart.sdk.TuyaTimerManager;
import com.tuya.smart.sdk.api.IGetTimerWithTaskCallback;
import com.tuya.smart.sdk.api.IResultStatusCallback;
import com.tuya.smart.sdk.bean.Timer;
import com.tuya.smart.sdk.bean.TimerTask;

import java.util.ArrayList;
import java.util.List;

public class TaskAlarmModel extends BaseModel implements IAlarmModel {

    /**
     * Created with the model and shared by all three calls.
     */
    private TuyaTimerManager timerManager = new TuyaTimerManager();

    private String taskName;

    private String devId;

    public TaskAlarmModel(Context context, SafeHandler handler, String taskName, String devId) {
        super(context, handler);
        this.taskName = taskName;
        this.devId = devId;
    }

    @Override
    public void queryAlarmList(String mGwId) {

        // mGwId is ignored; the query uses the task name and device id from the constructor.
        timerManager.getTimerWithTask(taskName, devId, new IGetTimerWithTaskCallback() {

            @Override
            public void onSuccess(TimerTask timerTask) {

                ArrayList<AlarmTimerBean> alarmTimerBeans = new ArrayList<>();
                List<Timer> timerList = timerTask.getTimerList();
                // A null or empty timer list still ends in what 99, with an empty list in the
                // Bundle.
                if (timerList != null && !timerList.isEmpty()) {
                    Timer timer;
                    AlarmTimerBean alarmTimerBean;
                    int size = timerList.size();
                    for (int i = 0; i < size; i++) {
                        timer = timerList.get(i);

                        alarmTimerBean = new AlarmTimerBean();
                        alarmTimerBean.setLoops(timer.getLoops());
                        alarmTimerBean.setValue(timer.getValue());
                        alarmTimerBean.setTime(timer.getTime());
                        alarmTimerBean.setStatus(timer.getStatus());
                        // The timer id is stored in groupId, and removeAlarm and updateAlarmStatus
                        // read it from there.
                        alarmTimerBean.setGroupId(timer.getTimerId());
                        alarmTimerBeans.add(alarmTimerBean);
                    }
                }

                Message msg = new Message();
                msg.what = 99;
                Bundle bd = new Bundle();
                bd.putParcelableArrayList("key_refresh_data", alarmTimerBeans);
                msg.setData(bd);
                mHandler.sendMessage(msg);
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                // This path wraps the error in a Result directly, whereas removal and status
                // changes go through MessageUtil.
                Result result = new Result();
                result.errorCode = errorCode;
                result.error = errorMessage;

                Message msg = new Message();
                msg.what = 100;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        });
    }

    @Override
    public void removeAlarm(final AlarmItemBean alarmItemBean) {

        timerManager.removeTimer(taskName, devId, alarmItemBean.getTimeOn().getGroupId(), new IResultStatusCallback() {

            @Override
            public void onSuccess() {
                Message msg = MessageUtil.getMessage(97, alarmItemBean);
                mHandler.sendMessage(msg);
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                // There is no BusinessResponse here, so MessageUtil receives the code and message
                // strings instead.
                Message msg = MessageUtil.getMessage(98, errorCode, errorMsg);
                mHandler.sendMessage(msg);
            }
        });

    }

    @Override
    public void updateAlarmStatus(final AlarmTimerBean alarmTimerBean, final int status) {
        // Only status == 1 switches the timer on; any other value is sent as off, so status 0 or 2
        // both give false.
        timerManager.operateTimer(taskName, devId, alarmTimerBean.getGroupId(), status == 1,
                new IResultStatusCallback() {

                    @Override
                    public void onSuccess() {
                        // Status is set locally on every success, with no returned value to check,
                        // unlike the gateway model.
                        alarmTimerBean.setStatus(status);
                        Message msg = MessageUtil.getMessage(95, alarmTimerBean);
                        mHandler.sendMessage(msg);
                    }

                    @Override
                    public void onError(String errorCode, String errorMsg) {
                        Message msg = MessageUtil.getMessage(96, errorCode, errorMsg, alarmTimerBean);
                        mHandler.sendMessage(msg);
                    }

                });
    }

    @Override
    public void onDestroy() {

    }

}
