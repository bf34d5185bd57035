/*
 * Runs the alarm list for a device group on top of AlarmBasePresenter, using GroupAlarmRepository
 * for every timer request keyed by the group ID. Construction stores the ID and repository, then
 * loads timers at once, and results come back as handler messages. Opening, editing and deleting
 * an alarm all carry the group ID, either in the wrapper built for the settings screen or as an
 * argument to the repository. The repository also receives mHandler for its replies.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.AdapterView;

import com.tuya.smart.android.device.bean.AlarmTimerBean;
import com.tuya.smart.android.mvp.bean.Result;
import com.tuya.smart.panel.alarm.activity.GroupAddAlarmActivity;
import com.tuya.smart.panel.alarm.view.IAlarmListView;
import com.tuya.smart.panel.base.bean.AlarmItemBean;
import com.tuya.smart.sdk.api.IGetTimerWithTaskCallback;
import com.tuya.smart.sdk.bean.Timer;
import com.tuya.smart.sdk.bean.TimerTask;
import com.tuya.smart.utils.DialogUtil;
import com.tuyasmart.stencil.R;
import com.tuyasmart.stencil.bean.AlarmDpBean;
import com.tuyasmart.stencil.bean.AlarmTimerWrapperBean;

import java.util.ArrayList;
import java.util.List;

public class GroupAlarmPresenter extends AlarmBasePresenter {
    private long groupId;
    /**
     * Set in the constructor before loadTimers runs, since that first query uses it.
     */
    private GroupAlarmRepository timerBusiness;

    public GroupAlarmPresenter(Activity ctx, IAlarmListView view, String gwId, String devId, long groupId, List<AlarmDpBean> dpList) {
        init(ctx, view, gwId, devId, dpList);
        this.groupId = groupId;
        timerBusiness = new GroupAlarmRepository();
        // Must stay last: the query reads groupId and timerBusiness, which are assigned just
        // above.
        loadTimers();
    }

    @Override
    protected void onReset() {
        super.onReset();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timerBusiness != null) {
            timerBusiness.destroy();
        }
    }

    @Override
    protected void loadTimers() {
        timerBusiness.queryTimerTask(groupId, new IGetTimerWithTaskCallback() {
            @Override
            public void onSuccess(TimerTask timerTask) {
                ArrayList<AlarmTimerBean> timerList = new ArrayList<AlarmTimerBean>();
                // Each Timer is copied field by field into an AlarmTimerBean; a null or empty
                // timer list yields an empty list, which is still sent with code 99.
                ArrayList<AlarmTimerBean> mlist = new ArrayList<AlarmTimerBean>();
                List<Timer> list = timerTask.getTimerList();
                if (list != null && !list.isEmpty()) {
                    for (int i = 0; i < list.size(); i++) {
                        Timer t = list.get(i);
                        AlarmTimerBean bean = new AlarmTimerBean();
                        bean.setLoops(t.getLoops());
                        bean.setValue(t.getValue());
                        bean.setTime(t.getTime());
                        bean.setStatus(t.getStatus());
                        bean.setGroupId(t.getTimerId());
                        mlist.add(bean);
                    }
                }
                Message msg = new Message();
                // Code 99 with the list under "key_refresh_data" is the success message; whatever
                // handles mHandler messages has to use the same code and key.
                msg.what = 99;
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("key_refresh_data", mlist);
                msg.setData(bundle);
                mHandler.sendMessage(msg);
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                Result result = new Result();
                result.errorCode = errorCode;
                result.error = errorMsg;
                Message msg = new Message();
                // Code 100 carries a Result holding the error code and message from the failed
                // query.
                msg.what = 100;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        });
    }

    @NonNull
    @Override
    protected AlarmTimerWrapperBean buildWrapper(AlarmItemBean alarmItemBean) {
        // Starts from the base wrapper and adds the group ID, which openAlarmSetting then hands to
        // the settings screen.
        AlarmTimerWrapperBean alarmTimerWrapperBean = super.buildWrapper(alarmItemBean);
        alarmTimerWrapperBean.setGroupId(groupId);
        return alarmTimerWrapperBean;
    }

    @Override
    public void openAlarmSetting(AlarmItemBean alarmItemBean) {
        Intent intent = new Intent(activity, GroupAddAlarmActivity.class);
        AlarmTimerWrapperBean alarmTimerWrapperBean = buildWrapper(alarmItemBean);
        // The wrapper travels under the extra key "GWTIMER", and request code 0 is passed to
        // ActivityRouter.
        intent.putExtra("GWTIMER", alarmTimerWrapperBean);
        ActivityRouter.startActivity(activity, intent, 0, false);
    }


    @Override
    public void showDeleteDialog(final AlarmItemBean alarmItemBean) {
        DialogUtil.a(activity, activity.getString(R.string.ty_simple_confirm_title),
                new String[]{activity.getString(R.string.operation_delete)},
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // The option array holds only the delete entry, so index 0 is the sole
                        // choice that acts; any other index does nothing.
                        switch (i) {
                            case 0:
                                deleteAlarm(alarmItemBean);
                                break;
                        }
                    }
                });
    }

    @Override
    public void onModifyTimer(AlarmTimerBean alarmTimerBean, final int isOpen) {
        // isOpen is passed through unchanged, together with mHandler for the repository's reply.
        timerBusiness.updateGroupAlarmStatus(groupId, alarmTimerBean, isOpen, mHandler);
    }

    private void deleteAlarm(AlarmItemBean alarmItemBean) {
        timerBusiness.removeGroupAlarm(groupId, alarmItemBean, mHandler);
    }
}
