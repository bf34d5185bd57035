/*
 * Bridges a gateway's alarm timers between GwBusiness requests and the SafeHandler given to the
 * constructor. Each of the three operations starts one asynchronous request, and its callback
 * posts one Message whose what code separates success from failure for that operation. Callers
 * learn the outcome only through that handler, since nothing is returned directly. onDestroy
 * releases the GwBusiness that all three operations share.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.tuya.smart.android.common.utils.SafeHandler;
import com.tuya.smart.android.device.bean.AlarmTimerBean;
import com.tuya.smart.android.device.business.GwBusiness;
import com.tuya.smart.android.mvp.model.BaseModel;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.panel.alarm.model.IAlarmModel;
import com.tuya.smart.panel.base.bean.AlarmItemBean;

import java.util.ArrayList;

public class GatewayAlarmModel extends BaseModel implements IAlarmModel {

    /**
     * Shared by every request of this model. It is protected so subclasses can use it, and it is
     * released in onDestroy.
     */
    protected GwBusiness gwBusiness = new GwBusiness();

    public GatewayAlarmModel(Context context, SafeHandler handler) {
        super(context, handler);
    }

    @Override
    public void queryAlarmList(String mGwId) {
        // On success, what 99 is posted with the fetched list in the data Bundle under
        // key_refresh_data. On failure, what 100 is posted, built from the response.
        gwBusiness.getAlarmTimerList(mGwId, new Business.ResultListener<ArrayList<AlarmTimerBean>>() {

            @Override
            public void onFailure(BusinessResponse bizResponse, ArrayList<AlarmTimerBean> bizResult, String apiName) {
                Message msg = MessageUtil.getMessage(100, bizResponse);
                mHandler.sendMessage(msg);
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, ArrayList<AlarmTimerBean> arrayList, String apiName) {
                Message msg = new Message();
                msg.what = 99;
                Bundle bd = new Bundle();
                bd.putParcelableArrayList("key_refresh_data", arrayList);
                msg.setData(bd);
                mHandler.sendMessage(msg);
            }

        });
    }

    @Override
    public void removeAlarm(final AlarmItemBean alarmItemBean) {
        // The server id comes from the item's on timer, so getTimeOn must be non-null. On success
        // the same item is posted back as obj with what 97, so the receiver gets the exact item
        // that was removed.
        gwBusiness.removeAlarmTimer(alarmItemBean.getTimeOn().getId(), new Business.ResultListener<Boolean>() {

            @Override
            public void onFailure(BusinessResponse bizResponse, Boolean alarmTimerBean, String apiName) {
                Message msg = MessageUtil.getMessage(98, bizResponse);
                mHandler.sendMessage(msg);
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Boolean alarmTimerBean, String apiName) {
                Message msg = new Message();
                msg.what = 97;
                msg.obj = alarmItemBean;
                mHandler.sendMessage(msg);
            }

        });
    }

    @Override
    public void updateAlarmStatus(final AlarmTimerBean alarmTimerBean, final int status) {
        gwBusiness.updateAlarmTimerStatus(alarmTimerBean.getId(), status, new Business.ResultListener<Boolean>() {

            @Override
            public void onFailure(BusinessResponse bizResponse, Boolean aBoolean, String apiName) {
                Message msg = MessageUtil.getMessage(96, bizResponse, alarmTimerBean);
                mHandler.sendMessage(msg);
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Boolean aBoolean, String apiName) {
                // The local bean changes only when the server returns true. What 95 is posted with
                // the bean either way, so the receiver sees the status as it now stands.
                if (aBoolean) {
                    alarmTimerBean.setStatus(status);
                }
                Message msg = MessageUtil.getMessage(95, alarmTimerBean);
                mHandler.sendMessage(msg);
            }

        });
    }

    @Override
    public void onDestroy() {
        // The field is protected and not final, so a subclass could clear it; the null check
        // covers that case.
        if (gwBusiness != null) {
            gwBusiness.onDestroy();
        }
    }

}
