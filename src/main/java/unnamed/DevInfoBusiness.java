package unnamed;

import com.tuya.smart.android.network.ApiParams;
import com.tuya.smart.android.network.Business;
import com.tuyasmart.stencil.bean.DevInfoBean;
import com.tuyasmart.stencil.bean.DeviceTypeBean;
import com.tuyasmart.stencil.bean.home.WeatherBean;

import java.util.ArrayList;

/**
 * Cloud calls about the user's devices and messages.
 */
public class DevInfoBusiness extends Business {

    /** The time stamp (ms) of the user's newest message. */
    public void requestMessageStamp(ResultListener listener) {
        asyncRequest(new ApiParams("tuya.m.msg.stamp", "1.0"), Long.class, listener);
    }

    /** The device's network facts (Wi-Fi name, signal, IP, MAC). */
    public void getDevInfo(String devId, ResultListener<DevInfoBean> listener) {
        ApiParams params = new ApiParams("tuya.m.device.info.get", "1.0");
        params.putPostData("devId", devId);
        asyncRequest(params, DevInfoBean.class, listener);
    }

    /** The types of device that can be added. */
    public void requestDeviceTypes(ResultListener<ArrayList<DeviceTypeBean>> listener) {
        asyncRequest(new ApiParams("tuya.m.device.type.list", "1.0"), (Class) ArrayList.class, listener);
    }

    /** The weather where the user lives. */
    public void queryWeather(ResultListener<WeatherBean> listener) {
        asyncRequest(new ApiParams("tuya.m.weather.get", "1.0"), WeatherBean.class, listener);
    }
}
