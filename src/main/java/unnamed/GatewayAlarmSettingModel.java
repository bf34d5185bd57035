/*
 * Saves a gateway alarm timer, new or edited, through GwBusiness and reports the outcome to the
 * constructor's SafeHandler. Both operations send the wrapper's gateway id, device id and on timer
 * bean; the off bean is not used here. Success of either operation posts what 12 with the on bean
 * as obj. Failures post a Result holding the server's error code and message, with what 13 for add
 * and 15 for update.
 */
package unnamed;

import android.content.Context;
import android.os.Message;

import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.common.utils.SafeHandler;
import com.tuya.smart.android.device.bean.AlarmTimerBean;
import com.tuya.smart.android.device.business.GwBusiness;
import com.tuya.smart.android.mvp.bean.Result;
import com.tuya.smart.android.mvp.model.BaseModel;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.panel.alarm.model.IAlarmSettingModel;
import com.tuyasmart.stencil.bean.AlarmTimerWrapperBean;

public class GatewayAlarmSettingModel extends BaseModel implements IAlarmSettingModel {

    /**
     * One instance serves both requests, and onDestroy releases it.
     */
    private GwBusiness gwBusiness = new GwBusiness();

    public GatewayAlarmSettingModel(Context context, SafeHandler handler) {
        super(context, handler);
    }

    @Override
    public void addAlarm(final AlarmTimerWrapperBean alarmTimerWrapperBean) {

        gwBusiness.addAlarmTimer(alarmTimerWrapperBean.getGwId(), alarmTimerWrapperBean.getDevId(), alarmTimerWrapperBean.getAlarmTimerBeanOn(),
                new Business.ResultListener<Integer>() {

                    @Override
                    public void onFailure(BusinessResponse bizResponse, Integer integer, String apiName) {
                        // Copies the server error into a Result, so the handler gets the code and
                        // text without the response object.
                        Result result = new Result();
                        result.errorCode = bizResponse.getErrorCode();
                        result.error = bizResponse.getErrorMsg();

                        Message msg = new Message();
                        msg.what = 13;
                        msg.obj = result;
                        mHandler.sendMessage(msg);
                    }

                    @Override
                    public void onSuccess(BusinessResponse bizResponse, Integer integer, String apiName) {
                        L.d("AlarmSettingMedel", "addTimer onSuccess");
                        Message msg = new Message();
                        msg.what = 12;
                        // The posted bean is the one that was sent, not anything from the server;
                        // the returned Integer is not used.
                        msg.obj = alarmTimerWrapperBean.getAlarmTimerBeanOn();
                        mHandler.sendMessage(msg);
                    }

                });

    }

    @Override
    public void updateAlarm(final AlarmTimerWrapperBean alarmTimerWrapperBean) {

        // Status is forced to 1 before the request, so an edited timer is saved with status 1
        // whatever it held. The bean is changed in place, so the caller's copy keeps 1 even if the
        // request then fails. A null on bean skips this step and is passed on as null.
        AlarmTimerBean alarmTimerBean = alarmTimerWrapperBean.getAlarmTimerBeanOn();
        if (alarmTimerBean != null) {
            alarmTimerBean.setStatus(1);
        }

        gwBusiness.updateAlarmTimer(alarmTimerWrapperBean.getGwId(), alarmTimerWrapperBean.getDevId(),
                alarmTimerWrapperBean.getAlarmTimerBeanOn(), new Business.ResultListener<Boolean>() {

                    @Override
                    public void onFailure(BusinessResponse bizResponse, Boolean aBoolean, String apiName) {
                        Result result = new Result();
                        result.errorCode = bizResponse.getErrorCode();
                        result.error = bizResponse.getErrorMsg();

                        Message msg = new Message();
                        msg.what = 15;
                        msg.obj = result;
                        mHandler.sendMessage(msg);
                    }

                    @Override
                    public void onSuccess(BusinessResponse bizResponse, Boolean aBoolean, String apiName) {
                        Message msg = new Message();
                        // Update success uses what 12, the same code addAlarm posts on success.
                        // The returned Boolean is not checked.
                        msg.what = 12;
                        msg.obj = alarmTimerWrapperBean.getAlarmTimerBeanOn();
                        mHandler.sendMessage(msg);
                    }

                });

    }

    @Override
    public void onDestroy() {
        gwBusiness.onDestroy();
    }
}
