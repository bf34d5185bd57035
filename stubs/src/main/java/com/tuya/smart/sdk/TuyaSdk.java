/*
 * init keeps the Application, replaces the event bus, leaving earlier subscribers on the old one,
 * starts CloudHome and forwards connectivity changes to it; its other five arguments are ignored.
 */
package com.tuya.smart.sdk;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;

import com.tuya.smart.android.common.utils.NetworkUtil;
import com.tuya.smart.sdk.api.INeedLoginListener;
import com.tuya.smart.sdk.api.ITuyaSdkListener;

import de.greenrobot.event.EventBus;

/**
 * Stand-in for the cloud SDK's entry. init loads the user's home (CloudHome), starts a fresh SDK
 * event bus and follows the system's connectivity.
 */
public final class TuyaSdk {
    private static Application application;
    private static EventBus bus = new EventBus();
    private static boolean debugMode;
    private static INeedLoginListener needLoginListener;

    public static void init(Application app, String appId, String appSecret, String ttid, String version,
                            ITuyaSdkListener listener) {
        application = app;
        bus = new EventBus();
        CloudHome.start();
        com.tuya.smart.router.provider.SdkProviders.register();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                CloudHome.get().onConnectivity(NetworkUtil.isNetworkAvailable(context));
            }
        };
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        if (Build.VERSION.SDK_INT >= 33) {
            app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            app.registerReceiver(receiver, filter);
        }
    }

    /**
     * Stored only; nothing here reads it.
     */
    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void setOnNeedLoginListener(INeedLoginListener l) {
        needLoginListener = l;
    }

    public static EventBus getEventBus() {
        return bus;
    }

    public static Application getApplication() {
        return application;
    }
}
