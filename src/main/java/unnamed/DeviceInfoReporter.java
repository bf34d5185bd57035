/*
 * Builds one tuya.m.device.info.report call from the static environment name, the caller's tag and
 * flag, and the seven fields of a DeviceInfoParams, then sends it without acting on the answer.
 */
package unnamed;

import android.content.Context;

import com.tuya.smart.android.network.ApiParams;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuyasmart.stencil.component.webview.config.EnvEnum;

/**
 * Reports the phone's facts (DeviceInfoParams) to the cloud of the environment set by setEnv.
 */
public final class DeviceInfoReporter extends Business {
    /**
     * Read anew on each init call, so a later setEnv changes only reports made after it; starts as
     * ONLINE.
     */
    private static EnvEnum env = EnvEnum.ONLINE;

    public static void setEnv(EnvEnum environment) {
        env = environment;
    }

    public static void init(Context context, String appTag, int flag, DeviceInfoParams params) {
        ApiParams api = new ApiParams("tuya.m.device.info.report", "1.0");
        api.putPostData("env", env.name());
        api.putPostData("appTag", appTag);
        api.putPostData("flag", flag);
        api.putPostData("imei", params.imei);
        api.putPostData("imsi", params.imsi);
        api.putPostData("deviceId", params.deviceId);
        api.putPostData("versionName", params.versionName);
        api.putPostData("ttid", params.ttid);
        api.putPostData("extra", params.extra);
        api.putPostData("appName", params.appName);
        // Both callbacks are empty, so a failed report is neither retried nor surfaced, and init
        // gives its caller nothing about the outcome.
        new DeviceInfoReporter().asyncRequestBoolean(api, new ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse response, Boolean result, String apiName) {
            }

            @Override
            public void onSuccess(BusinessResponse response, Boolean result, String apiName) {
            }
        });
    }
}
