/*
 * Fetches one device's information through DevInfoBusiness and turns it into labelled menu rows
 * for display. loadDevInfo starts the request, and its callback reports either an error with code
 * 1 or the finished rows with code 2 through the handler given at construction.
 * DevInfoPresenter.handleMessage reads both codes, and onDestroy releases the business object.
 */
package unnamed;

import android.content.Context;

import com.tuya.smart.android.common.utils.SafeHandler;
import com.tuya.smart.android.mvp.model.BaseModel;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.panel.base.model.IDevInfoModel;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuyasmart.stencil.R;
import com.tuyasmart.stencil.bean.DevInfoBean;
import com.tuyasmart.stencil.bean.IMenuBean;

import java.util.ArrayList;

public class DevInfoModel extends BaseModel implements IDevInfoModel {
    /**
     * 业务类
     */
    private DevInfoBusiness infoBusiness;

    public DevInfoModel(Context ctx, SafeHandler handler) {
        super(ctx, handler);
        infoBusiness = new DevInfoBusiness();
    }

    public void loadDevInfo(final String devId) {
        infoBusiness.getDevInfo(devId, new Business.ResultListener<DevInfoBean>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, DevInfoBean devInfoBean, String s) {
                // Code 1 is the failure case that DevInfoPresenter shows as a toast; the
                // response's error code and message are passed on unchanged.
                resultError(1, businessResponse.getErrorCode(), businessResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, DevInfoBean devInfoBean, String s) {
                // The device ID row is always first, and each later row appears only when its
                // value is non-null, in the order Wi-Fi name, strength, IP, MAC. For example, a
                // bean with only an IP set yields two rows: device ID, then IP address.
                ArrayList<IMenuBean> me = new ArrayList<IMenuBean>();
                me.add(new IMenuBean(TuyaSdk.getApplication().getString(R.string.ty_device_id), devId));
                if ((devInfoBean).getDevNetName() != null) {
                    me.add(new IMenuBean(TuyaSdk.getApplication().getString(R.string.ty_wifi_name), (devInfoBean).getDevNetName().toString()));
                }
                if ((devInfoBean).getDevStrength() != null) {
                    me.add(new IMenuBean(TuyaSdk.getApplication().getString(R.string.ty_wifi_strength), (devInfoBean).getDevStrength().toString()));
                }
                if ((devInfoBean).getDevIp() != null) {
                    me.add(new IMenuBean(TuyaSdk.getApplication().getString(R.string.ty_ip_addr), (devInfoBean).getDevIp().toString()));
                }
                if (devInfoBean.getMac() != null) {
                    me.add(new IMenuBean(TuyaSdk.getApplication().getString(R.string.ty_mac_addr),  (devInfoBean).getMac().toString()));
                }
                // Code 2 carries the converted rows to DevInfoPresenter, which hands them to the
                // view.
                resultSuccess(2, MenuBeanUtil.toMenuBeans(me));
            }
        });
    }

    @Override
    public void onDestroy() {
        infoBusiness.onDestroy();
    }
}
