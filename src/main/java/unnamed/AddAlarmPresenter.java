/*
 * Drives the screen that creates or edits one alarm timer. The constructor restores each data
 * point's selected range option from the stored on-timer value, gives the list to the view, and
 * picks a model by task name. save() copies the view's times and selections back into the shared
 * wrapper, serializes the selections to JSON, and asks the model to add or update. The model
 * replies through handleMessage, which shows a toast on an error or broadcasts the saved timer and
 * finishes the activity.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.device.TuyaSmartDevice;
import com.tuya.smart.android.device.bean.AlarmTimerBean;
import com.tuya.smart.android.device.bean.SchemaBean;
import com.tuya.smart.android.mvp.bean.Result;
import com.tuya.smart.android.mvp.model.BaseModel;
import com.tuya.smart.android.mvp.presenter.BasePresenter;
import com.tuya.smart.panel.alarm.activity.AlarmOptionActivity;
import com.tuya.smart.panel.alarm.model.IAlarmSettingModel;
import com.tuya.smart.panel.alarm.view.IAddAlarmView;
import com.tuyasmart.stencil.bean.AlarmDpBean;
import com.tuyasmart.stencil.bean.AlarmTimerWrapperBean;
import com.tuyasmart.stencil.event.EventSender;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class AddAlarmPresenter extends BasePresenter {


    private IAddAlarmView view;
    private IAlarmSettingModel model;
    protected Activity activity;


    /**
     * Shared for the whole screen: the constructor reads its selections, save() writes the times
     * and the JSON value into it, and onActivityResult writes the loops into it.
     */
    private AlarmTimerWrapperBean timerWrapperBean;

    public AddAlarmPresenter(Activity activity, IAddAlarmView view, AlarmTimerWrapperBean timerWrapperBean, String taskName) {
        this.activity = activity;
        this.view = view;
        this.timerWrapperBean = timerWrapperBean;

        // Runs before view.update so the view is first shown with the restored realSelected
        // indexes.
        applySchemaSelection();

        this.view.update(timerWrapperBean.getAlarmDpBeanList());
        // An empty or null task name selects the gateway model; any other name selects the task
        // model. Both report back through mHandler.
        if (TextUtils.isEmpty(taskName)) {
            this.model = new GatewayAlarmSettingModel(this.activity, mHandler);
        } else {
            this.model = new TaskAlarmSettingModel(this.activity, mHandler, taskName);
        }
        updateTimeMode();
    }

    private void updateTimeMode() {
        if (ChannelUtil.is12HourFormat(this.activity)) {
            view.updateTimeMode(IAddAlarmView.TIME_MODE.MODE_12);
        } else {
            view.updateTimeMode(IAddAlarmView.TIME_MODE.MODE_24);
        }
    }

    /**
     * Mode 0 (a new alarm) has no stored value to restore, so it keeps the selections copied in
     * earlier.
     */
    private void applySchemaSelection() {
        if (timerWrapperBean.getMode() == 0) {
            return;
        }
        String gwId = timerWrapperBean.getGwId();
        String devId = timerWrapperBean.getDevId();
        // No schema for this gateway and device means the stored value cannot be typed, so nothing
        // is restored.
        Map<String, SchemaBean> schemes = TuyaSmartDevice.getInstance().getSchema(gwId, devId);
        if (schemes == null) {
            return;
        }

        //get selected alarm information from alarm on
        String alarmOn = timerWrapperBean.getAlarmTimerBeanOn().getValue();
        // The on-timer value is a JSON object from dp id to value, the same shape save() writes.
        Map<String, Object> dpMap = JSONObject.parseObject(alarmOn, new TypeReference<Map<String, Object>>() {
        });
        Iterator<Map.Entry<String, Object>> iterator = dpMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();
            String dpId = entry.getKey();
            SchemaBean schemaBean = schemes.get(dpId);
            Object dpValue = entry.getValue();
            List<AlarmDpBean> alarmDpBeanList = timerWrapperBean.getAlarmDpBeanList();
            // Every bean with a matching dp id is updated. If several range keys equal the value,
            // the last matching index wins.
            for (AlarmDpBean alarmDpBean : alarmDpBeanList) {
                if (alarmDpBean.getDpId().equals(dpId)) {
                    List<Object> rangeKeys = alarmDpBean.getRangeKeys();
                    alarmDpBean.getRangeValues();
                    // The value is compared by the schema's type. For example, an enum with range
                    // keys ["low","high"] and stored "high" gets realSelected 1.
                    if (StringUtils.equals(schemaBean.getSchemaType(), "bool")) {
                        boolean value = (boolean) dpValue;
                        for (int index = 0; index < rangeKeys.size(); index++) {
                            Boolean rangeValue = (Boolean) rangeKeys.get(index);
                            if (rangeValue != null && rangeValue.booleanValue() == value) {
                                alarmDpBean.setRealSelected(index);
                            }
                        }
                    } else if (StringUtils.equals(schemaBean.getSchemaType(), "enum") || StringUtils.equals(schemaBean.getSchemaType(), "string")) {
                        String value = (String) dpValue;
                        for (int index = 0; index < rangeKeys.size(); index++) {
                            if (StringUtils.equals((String) rangeKeys.get(index), value)) {
                                alarmDpBean.setRealSelected(index);
                            }
                        }
                    } else if (StringUtils.equals(schemaBean.getSchemaType(), "value")) {
                        int value = (int) dpValue;
                        for (int index = 0; index < rangeKeys.size(); index++) {
                            Integer rangeValue = (Integer) rangeKeys.get(index);
                            if (rangeValue != null && rangeValue == value) {
                                alarmDpBean.setRealSelected(index);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The picker must return its choice under request code 1001, which is the only code
     * onActivityResult accepts.
     */
    public void openRepeatOption(String mode) {
        Intent intent = new Intent(activity, AlarmOptionActivity.class);
        intent.putExtra("extra_choose_day_mode", mode);
        intent.putExtra("mode", "mode_choose_day");
        intent.putExtra("extra_title_background_color", view.getTitleSegmentColor());
        ActivityRouter.startActivityForResult(activity, intent, 1001, 0, false);
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean result = true;
        // 12 and 14 carry the saved AlarmTimerBean; 13 and 15 carry a Result whose error is shown.
        // Every other code is left to the base handler.
        switch (msg.what) {
            case 13:
            case 15:
                ToastUtil.showToast(activity, ((Result) msg.obj).getError());
                break;
            case 12:
            case 14:
                AlarmTimerBean alarmTimerBean = (AlarmTimerBean) msg.obj;
                notifyAlarmSaved(alarmTimerBean);
                break;
            default:
                result = super.handleMessage(msg);
                break;
        }
        return result;
    }

    protected void addAlarm(AlarmTimerWrapperBean bean) {
        model.addAlarm(bean);
    }

    protected void updateAlarm(AlarmTimerWrapperBean bean) {
        model.updateAlarm(bean);
    }

    /**
     * Broadcasts the saved timer before finishing so listeners holding the timer list can refresh.
     */
    protected void notifyAlarmSaved(AlarmTimerBean alarmTimerBean) {
        L.d("AddAlarmPresenter", "notifyAlarmList");
        EventSender.addTimer(alarmTimerBean);
        activity.finish();
    }


    public void save() {
        // Hour and minute from the view are joined by a colon for both the on and the off timer.
        timerWrapperBean.getAlarmTimerBeanOn().setTime(ChannelUtil.formatTimeUnit(view.getHourOn()) + ":" + ChannelUtil.formatTimeUnit(view.getMinuteOn()));
        timerWrapperBean.getAlarmTimerBeanOff().setTime(ChannelUtil.formatTimeUnit(view.getHourOff()) + ":" + ChannelUtil.formatTimeUnit(view.getMinuteOff()));
        //build dp list
        Map<String, Object> dpMap = new HashMap<>();
        List<AlarmDpBean> list = timerWrapperBean.getAlarmDpBeanList();
        // Each data point maps to its range key at realSelected. For example, dp "1" with keys
        // [true,false] and realSelected 1 becomes {"1":false}.
        for (AlarmDpBean alarmDpBean : list) {
            dpMap.put(alarmDpBean.getDpId(), alarmDpBean.getRangeKeys().get(alarmDpBean.getRealSelected()));
        }
        timerWrapperBean.getAlarmTimerBeanOn().setValue(JSONObject.toJSONString(dpMap));

        // Mode 0 adds and mode 1 updates. Any other mode saves nothing, although the wrapper has
        // already been changed.
        if (timerWrapperBean.getMode() == 0) {
            addAlarm(timerWrapperBean);
        } else if (timerWrapperBean.getMode() == 1) {
            updateAlarm(timerWrapperBean);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == 1001) {
            // "extra_choose_day" is the seven-character day string that ChooseDayPresenter.confirm
            // returns. It becomes the on-timer's loops and the repeat text.
            String mode = data.getStringExtra("extra_choose_day");
            timerWrapperBean.getAlarmTimerBeanOn().setLoops(mode);
            view.setRepeatShowTime(mode);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The model is released only if the constructor got far enough to create it.
        if (model != null) {
            ((BaseModel) model).onDestroy();
        }
    }

}
