/*
 * Makes the add-alarm screen work on a device group by replacing the model calls for add and
 * update with GroupAlarmRepository calls. Everything else, including save() and the model the
 * parent constructor creates, comes from AddAlarmPresenter unchanged.
 */
package unnamed;

import android.app.Activity;

import com.tuya.smart.panel.alarm.view.IAddAlarmView;
import com.tuya.smart.sdk.api.ICreateGroupAlarmCallback;
import com.tuya.smart.sdk.api.IResultStatusCallback;
import com.tuyasmart.stencil.bean.AlarmTimerWrapperBean;

public class AddGroupAlarmPresenter extends AddAlarmPresenter {


    private GroupAlarmRepository groupAlarmRepository;

    public AddGroupAlarmPresenter(Activity activity, IAddAlarmView view, AlarmTimerWrapperBean timerWrapperBean, String taskName) {
        super(activity, view, timerWrapperBean, taskName);
        groupAlarmRepository = new GroupAlarmRepository();
    }

    @Override
    protected void addAlarm(final AlarmTimerWrapperBean bean) {
        // On success the local on-timer bean is broadcast, because the returned timer id is not
        // used. Both callbacks dismiss the loading dialog. An error only shows a toast and keeps
        // the screen open.
        groupAlarmRepository.addGroupAlarm(bean.getGroupId(), bean, new ICreateGroupAlarmCallback() {
            @Override
            public void onSuccess(int timerId) {
                LoadingDialogUtil.dismissLoading();
                notifyAlarmSaved(bean.getAlarmTimerBeanOn());
            }

            @Override
            public void onError(String code, String error) {
                LoadingDialogUtil.dismissLoading();
                ToastUtil.showToast(activity, error);
            }
        });
    }


    @Override
    protected void updateAlarm(final AlarmTimerWrapperBean bean) {
        // Follows the same success and error handling as addAlarm, with the update callback, which
        // has no timer id.
        groupAlarmRepository.updateGroupAlarm(bean.getGroupId(), bean, new IResultStatusCallback() {
            @Override
            public void onSuccess() {
                LoadingDialogUtil.dismissLoading();
                notifyAlarmSaved(bean.getAlarmTimerBeanOn());
            }


            @Override
            public void onError(String code, String error) {
                LoadingDialogUtil.dismissLoading();
                ToastUtil.showToast(activity, error);
            }
        });
    }
}
