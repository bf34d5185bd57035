/*
 * Presents the list of alarm timers for one gateway or device. init stores the context, registers
 * for alarm events, reads the repeat mode and resets selections, then picks a model by task name;
 * the public constructor then queries the list. Model results come back as handler messages that
 * refresh, delete or re-toggle items, and any alarm event reloads the whole list. Opening an item
 * or adding one builds an AlarmTimerWrapperBean and starts AlarmSettingActivity with it.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.device.bean.AlarmTimerBean;
import com.tuya.smart.android.mvp.bean.Result;
import com.tuya.smart.android.mvp.model.BaseModel;
import com.tuya.smart.android.mvp.presenter.BasePresenter;
import com.tuya.smart.panel.alarm.activity.AlarmSettingActivity;
import com.tuya.smart.panel.alarm.adapter.AlarmListAdapter;
import com.tuya.smart.panel.alarm.model.IAlarmModel;
import com.tuya.smart.panel.alarm.view.IAlarmListView;
import com.tuya.smart.panel.base.bean.AlarmItemBean;
import com.tuya.smart.utils.DialogUtil;
import com.tuyasmart.stencil.R;
import com.tuyasmart.stencil.bean.AlarmDpBean;
import com.tuyasmart.stencil.bean.AlarmTimerWrapperBean;
import com.tuyasmart.stencil.event.AlarmTimerEvent;
import com.tuyasmart.stencil.event.EventSender;
import com.tuyasmart.stencil.event.type.AlarmTimerEventModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AlarmBasePresenter extends BasePresenter implements AlarmListAdapter.OnModifyTimerListener, AlarmTimerEvent {


    protected Activity activity;
    protected IAlarmListView view;
    protected IAlarmModel model;

    /**
     * Passed to every wrapper built here, so each setting screen starts from this list.
     */
    private List<AlarmDpBean> dpList;

    private String devId;
    protected String gwId;
    private String taskName = "";
    /**
     * Read from "extra_repeat_mode". 1 forces the loops to all zeros, 2 to all ones, and any other
     * value keeps the loops as they are.
     */
    private int repeatMode = 0;

    /**
     * Leaves every field unset. A subclass using it must call init itself before anything touches
     * the model or view.
     */
    protected AlarmBasePresenter() {
    }

    public AlarmBasePresenter(Activity activity, IAlarmListView view, String gwId, String devId, String taskName, List<AlarmDpBean> dpList) {
        this.taskName = taskName;
        init(activity, view, gwId, devId, dpList);
        loadTimers();
    }

    /**
     * The order matters: readIntentData needs the activity and dpList, so they are assigned first.
     */
    protected void init(Activity activity, IAlarmListView view, String gwId, String devId, List<AlarmDpBean> dpList) {
        this.activity = activity;
        this.view = view;
        this.dpList = dpList;
        this.gwId = gwId;
        this.devId = devId;

        initEventBus();

        readIntentData();

        createModel();
    }

    protected void createModel() {
        if (TextUtils.isEmpty(taskName)) {
            model = new GatewayAlarmModel(activity, mHandler);
        } else {
            model = new TaskAlarmModel(activity, mHandler, taskName, devId);
        }
    }

    /**
     * Iterates dpList, so it must not be null. Copying getSelected into realSelected makes every
     * wrapper start from the default choices.
     */
    private void readIntentData() {
        repeatMode = activity.getIntent().getIntExtra("extra_repeat_mode", 0);
        for (AlarmDpBean alarmDpBean : dpList) {
            alarmDpBean.setRealSelected(alarmDpBean.getSelected());
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // 99 shows the loaded list, which is empty if the bundle holds none. 98 and 100 (a failed
        // load) show an error. 97 removes the deleted item. 95 applies a new switch state. 96 shows
        // an error and resets the switch from the bean in result.obj. The base handler always
        // decides the return value.
        switch (msg.what) {
            case 99:
                L.d("AlarmPresenter", "getAlarmTimerList onSuccess");
                Bundle bundle = msg.getData();
                List<AlarmTimerBean> alarmBeenList = new ArrayList<>();
                ArrayList<Parcelable> parcelables = bundle.getParcelableArrayList("key_refresh_data");
                if (parcelables != null) {
                    for (Parcelable parcelable : parcelables) {
                        alarmBeenList.add((AlarmTimerBean) parcelable);
                    }
                }
                view.update(alarmBeenList);

                break;

            case 100:
            case 98:
                Result result = (Result) msg.obj;
                ToastUtil.showToast(activity, result.getError());
                break;

            case 97:
                AlarmItemBean alarmItemBean = (AlarmItemBean) msg.obj;
                EventSender.deleteTimer(alarmItemBean.getTimeOn());
                view.delete(alarmItemBean);
                break;

            case 95:
                AlarmTimerBean alarmTimerBean = (AlarmTimerBean) msg.obj;
                EventSender.modifyTimer(alarmTimerBean);
                view.updateListSwitchButton(alarmTimerBean);
                break;

            case 96:

                result = (Result) msg.obj;
                ToastUtil.showToast(activity, result.getError());
                AlarmTimerBean bean = (AlarmTimerBean) result.obj;
                view.updateListSwitchButton(bean);
                break;

            default:
                break;
        }
        return super.handleMessage(msg);
    }

    /**
     * Results arrive later as message 99, or as 98 or 100 on failure.
     */
    protected void loadTimers() {
        model.queryAlarmList(gwId);
    }


    private void deleteAlarm(AlarmItemBean alarmItemBean) {
        model.removeAlarm(alarmItemBean);
    }


    public void openAlarmSetting(AlarmItemBean alarmItemBean) {

        Intent intent = new Intent(activity, AlarmSettingActivity.class);

        AlarmTimerWrapperBean wrapperBean = buildWrapper(alarmItemBean);
        intent.putExtra("GWTIMER", wrapperBean);
        intent.putExtra("extra_repeat_mode", repeatMode);
        intent.putExtra("extra_title_background_color", view.getTitleColorSegment());
        if (!TextUtils.isEmpty(taskName)) {
            intent.putExtra("extro_task_name", taskName);
        }

        ActivityRouter.startActivity(activity, intent, 0, false);
    }

    @NonNull
    protected AlarmTimerWrapperBean buildWrapper(AlarmItemBean alarmItemBean) {
        AlarmTimerWrapperBean wrapperBean = new AlarmTimerWrapperBean();
        if (alarmItemBean == null) {
            wrapperBean.setMode(0);

            AlarmTimerBean alarmTimerBeanOn = new AlarmTimerBean();
            alarmTimerBeanOn.setTime(currentTimeText());

            AlarmTimerBean alarmTimerBeanOff = new AlarmTimerBean();
            alarmTimerBeanOff.setTime(currentTimeText());

            wrapperBean.setAlarmTimerBeanOn(alarmTimerBeanOn);
            wrapperBean.setAlarmTimerBeanOff(alarmTimerBeanOff);
        } else {
            wrapperBean.setMode(1);
            wrapperBean.setAlarmTimerBeanOn(alarmItemBean.getTimeOn());
            wrapperBean.setAlarmTimerBeanOff(alarmItemBean.getTimeOff());
        }


        // Loops hold one character per weekday, starting on Sunday as ChooseDayPresenter lists
        // them. So "1111111" repeats every day and "0000000" repeats on none.
        switch (repeatMode) {
            case 1:
                wrapperBean.getAlarmTimerBeanOn().setLoops("0000000");
                break;

            case 2:
                wrapperBean.getAlarmTimerBeanOn().setLoops("1111111");
                break;
        }

        wrapperBean.setGwId(gwId);

        wrapperBean.setDevId(devId);
        wrapperBean.setAlarmDpBeanList(dpList);
        return wrapperBean;
    }

    private String currentTimeText() {
        // The 24-hour pattern gives, for example, "09:05" at 9:05 am, which matches the
        // hour:minute form that save() writes.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        return sdf.format(new Date());
    }

    public void addAlarm() {
        openAlarmSetting(null);
    }

    public void showDeleteDialog(final AlarmItemBean alarmItemBean) {
        // The dialog has a single entry, so only position 0 deletes. Its removal arrives as
        // message 97.
        DialogUtil.showListDialog(activity, activity.getString(R.string.ty_simple_confirm_title), new String[]{activity.getString(R.string.operation_delete)}, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        deleteAlarm(alarmItemBean);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public void onEvent(AlarmTimerEventModel event) {
        L.d("AlarmPresenter", "onEvent");
        loadTimers();
    }

    @Override
    public void onModifyTimer(AlarmTimerBean alarmTimerBean, int status) {
        model.updateAlarmStatus(alarmTimerBean, status);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (model != null) {
            ((BaseModel) model).onDestroy();
        }
    }
}
