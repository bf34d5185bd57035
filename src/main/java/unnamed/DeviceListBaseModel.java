package unnamed;

import android.content.Context;

import com.tuya.smart.android.common.utils.SafeHandler;
import com.tuya.smart.android.hardware.model.IControlCallback;
import com.tuya.smart.android.mvp.model.BaseModel;
import com.tuya.smart.sdk.TuyaDevice;
import com.tuya.smart.sdk.TuyaGroup;
import com.tuya.smart.sdk.TuyaUser;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.GroupBean;
import com.tuyasmart.stencil.R;
import com.tuyasmart.stencil.app.StencilApp;

import java.util.ArrayList;
import java.util.List;

/**
 * The home list model: the items of the SDK's home, and data points sent to a light or a group.
 * A sent command answers on the handler with 9120 (refresh) or 10000 (Result with the error).
 */
public abstract class DeviceListBaseModel extends BaseModel {
    private final DeviceShowBaseModel showModel;

    public DeviceListBaseModel(Context context, SafeHandler handler) {
        super(context, handler);
        showModel = createModel();
    }

    protected abstract DeviceShowBaseModel createModel();

    public List<DeviceGroupItem> getDeviceItems() {
        showModel.refreshDevices();
        return new ArrayList<DeviceGroupItem>(showModel.homeItems);
    }

    /** The items with their state as the SDK holds it now. */
    public List<DeviceGroupItem> getDeviceListForUi() {
        return getDeviceItems();
    }

    public GroupBean getGroup(long groupId) {
        return TuyaUser.getDeviceInstance().getGroupBean(groupId);
    }

    /**
     * -1: unknown device; -2: a production device while the app runs against another environment;
     * 0: sent.
     */
    public int updateDps(String devId, String dps) {
        DeviceBean dev = TuyaUser.getDeviceInstance().getDev(devId);
        if (dev == null) {
            resultError(10000, "DEVICE_NOT_FOUND", mContext.getString(R.string.no_device_found));
            return -1;
        }
        if (!"v".equals(dev.getGwType()) && "prod".equals(dev.getRuntimeEnv())
                && !StencilApp.EnvConfig.ONLINE.equals(SdkInitializer.getEnv())) {
            return -2;
        }
        new TuyaDevice(devId).publishDps(dps, answer());
        return 0;
    }

    /** -2: the group has no device; -3: none of them is online; 0: sent. */
    public int updateGroupDps(long groupId, String dps) {
        GroupBean group = getGroup(groupId);
        if (group == null || group.getDevIds().isEmpty()) {
            return -2;
        }
        if (!DeviceListFragmentPresenter.hasOnlineDevice(group.getDevIds())) {
            return -3;
        }
        TuyaGroup.newGroupInstance(groupId).publishDps(dps, answer());
        return 0;
    }

    private IControlCallback answer() {
        return new IControlCallback() {
            @Override
            public void onError(String code, String error) {
                resultError(10000, code, error);
            }

            @Override
            public void onSuccess() {
                mHandler.sendEmptyMessage(9120);
            }
        };
    }

    @Override
    public void onDestroy() {
        showModel.onDetach();
    }
}
