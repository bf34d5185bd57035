package com.tuya.smart.android.device;

import com.tuya.smart.android.base.event.BaseEventSender;
import com.tuya.smart.android.device.bean.DevBean;
import com.tuya.smart.android.device.bean.DevWrapperBean;
import com.tuya.smart.android.device.bean.GwBean;
import com.tuya.smart.android.device.bean.GwWrapperBean;
import com.tuya.smart.android.device.bean.SchemaBean;
import com.tuya.smart.android.device.event.DeviceListChangeEventModel;
import com.tuya.smart.android.device.event.GwUpdateEventModel;
import com.tuya.smart.sdk.CloudHome;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the cloud SDK's gateway cache. Each light of the in-memory home is its own
 * gateway (gwId = devId); the list queries answer with the events the SDK posts.
 */
public class TuyaSmartDevice {
    private static final TuyaSmartDevice instance = new TuyaSmartDevice();

    public static TuyaSmartDevice getInstance() {
        return instance;
    }

    public GwWrapperBean getGw(String gwId) {
        DeviceBean d = CloudHome.get().getDev(gwId);
        if (d == null) {
            return null;
        }
        GwWrapperBean gw = new GwWrapperBean(new GwBean(d.getDevId(), d.getName(), d.getIsShare(),
                d.getGwType(), d.getRuntimeEnv(), d.getPv()), null);
        gw.getDevMap().put(d.getDevId(), new DevWrapperBean(new DevBean(d.getDevId(), d.getName(), d.getUi(),
                d.getUiType(), d.getUiName(), d.isRnFind(), d.getI18nTime(), d.getProductId(), d.getVerSw(),
                d.isSupportGroup())));
        return gw;
    }

    public boolean isMqttConnect() {
        return CloudHome.get().isMqttConnected();
    }

    public void queryGwList() {
        CloudHome.get().postLater(new GwUpdateEventModel());
    }

    public void getGroupList() {
        CloudHome.get().postLater(new DeviceListChangeEventModel());
    }

    /**
     * The light's data points by id, typed by their values: Boolean "bool", number "value" (with
     * its product's range), text "string".
     */
    public Map<String, SchemaBean> getSchema(String gwId, String devId) {
        DeviceBean d = CloudHome.get().getDev(devId);
        if (d == null) {
            return null;
        }
        Map<String, SchemaBean> schema = new LinkedHashMap<>();
        for (Map.Entry<String, Object> dp : d.getDps().entrySet()) {
            Object v = dp.getValue();
            schema.put(dp.getKey(), new SchemaBean(dp.getKey(), v instanceof Boolean ? "bool" : v instanceof Number ? "value" : "string",
                    CloudHome.get().more().valueRange(d.getProductId(), dp.getKey())));
        }
        return schema;
    }
}
