/*
 * Holds app-wide configuration in static fields and starts the SDK. init must run first: it stores
 * the context, keys, channel and server config, sets logging and debug mode, then calls initSdk,
 * which reads those fields. In the main process it also queues a background task that reports
 * device information. The static getters read what init stored, so calling them earlier
 * dereferences null.
 */
package unnamed;

import android.app.Application;
import android.content.Context;

import com.tuya.smart.android.common.task.Coordinator;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.common.utils.PhoneUtil;
import com.tuya.smart.android.network.TuyaSmartNetWork;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.sdk.api.INeedLoginListener;
import com.tuyasmart.stencil.app.StencilApp;
import com.tuyasmart.stencil.component.webview.config.EnvEnum;

public class SdkInitializer {
    public static Application context;
    public static String appKey;
    public static String appId;
    public static String channel;
    public static String ttid;
    public static boolean debugMode = false;
    /**
     * Set by init; getH5Url, getEnv and initSdk all read it.
     */
    private static ServerConfig serverConfig;


    public static void init(Application context, String appId, String appKey, String ttid, ServerConfig serverConfig) {
        L.d("SdkInit", "appId---" + appId);
        SdkInitializer.context = context;
        channel = ChannelUtil.getChannel(context);
        SdkInitializer.ttid = ttid;
        SdkInitializer.serverConfig = serverConfig;
        SdkInitializer.appId = appId;
        SdkInitializer.appKey = appKey;
        // May be overwritten below: in PREVIEW or DAILY, setLogEnabled(true) makes debugMode true
        // even when AppInfo.isDebug is false.
        debugMode = AppInfo.isDebug;
        StencilApp.EnvConfig env = serverConfig.getEnv();
        // Logging and SDK debug mode are forced on for PREVIEW and DAILY. Other
        // environments, ONLINE included, follow AppInfo.isDebug.
        if(env.equals(StencilApp.EnvConfig.PREVIEW)|| env.equals(StencilApp.EnvConfig.DAILY)) {
            setLogEnabled(true);
            TuyaSdk.setDebugMode(true);
        } else {
            setLogEnabled(debugMode);
            TuyaSdk.setDebugMode(debugMode);
        }
        // Must follow the assignments above, since initSdk passes appId, appKey, ttid and
        // serverConfig to the SDK.
        initSdk();
        // True only when the process name equals the package name, so secondary processes skip
        // device reporting.
        if (StencilApp.PACKAGE_NAME.equals(StencilApp.PROCESS_NAME)) {
            postGlobalInit();
        }
    }

    private static void postGlobalInit() {
        Coordinator.postTask(new Coordinator.TaggedRunnable("initGlobal") {
            @Override
            public void run() {
                reportDeviceInfo();
            }
        });
    }

    private static void initSdk() {
        // Registered before the SDK is initialized, so a need-login signal from the SDK opens the
        // login screen.
        TuyaSdk.setOnNeedLoginListener(new INeedLoginListener() {
            @Override
            public void onNeedLogin(Context context) {
                LoginNavigator.gotoLogin(context);

            }
        });

        // Initialize SDK
        TuyaSdk.init(context, appId, appKey, ttid, "2.9", new SdkListener(context, serverConfig.getEnv()));
    }

    // report device info
    public static void reportDeviceInfo() {
        // The reporter environment is fixed to ONLINE here, whatever environment serverConfig
        // holds.
        DeviceInfoReporter.setEnv(EnvEnum.ONLINE);
        DeviceInfoParams params = new DeviceInfoParams();
        params.imei = PhoneUtil.getImei(AppInfo.getContext());
        params.imsi = PhoneUtil.getImsi(AppInfo.getContext());
        params.deviceId = PhoneUtil.getDeviceID(StencilApp.context);
        params.versionName = AppInfo.getVersionName();
        params.ttid = AppInfo.ttid;
        params.extra = "";
        params.appName = AppInfo.getAppName();
        DeviceInfoReporter.init(StencilApp.context, "tuya", 0, params);
    }

    public static Context getContext() {
        return context.getApplicationContext();
    }

    public static String getH5Url() {
        return serverConfig.getH5Url();
    }

    public static StencilApp.EnvConfig getEnv() {
        return serverConfig.getEnv();
    }

    public static void setLogEnabled(boolean debugMode) {
        // Updates debugMode together with the log switch, so the two stay equal after any call.
        SdkInitializer.debugMode = debugMode;
        L.setLogSwitcher(debugMode);
    }

    public static void switchServer(String url) {
        TuyaSmartNetWork.switchServer(url);
    }
}
