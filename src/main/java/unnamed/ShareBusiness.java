/*
 * Sends two sharing API requests, both at version "1.0" with the device ID posted as "resId". One
 * removes the sharer and reports a Boolean; the other fetches the owner details, parsed into
 * ShareInfoBean. Results arrive asynchronously through the given listener, and the device ID is
 * also logged.
 */
package unnamed;

import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.network.ApiParams;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.panel.base.bean.ShareInfoBean;

public class ShareBusiness extends Business {

    public void removeSharer(String devId, final ResultListener<Boolean> listener){
        L.d("PanelShareBusiness", "--devId--" + devId);
        ApiParams apiParams = new ApiParams("tuya.m.sharing.sharer.remove.res", "1.0");
        apiParams.putPostData("resId", devId);
        asyncRequestBoolean(apiParams,listener);
    }

    public void getOwnerInfo(String devId, final ResultListener<ShareInfoBean> listener){
        L.d("PanelShareBusiness", "--devId--" + devId);

        ApiParams apiParams = new ApiParams("tuya.m.sharing.sharer.resowner.find", "1.0");
        apiParams.putPostData("resId", devId);
        asyncRequest(apiParams, ShareInfoBean.class, listener);
    }
}
