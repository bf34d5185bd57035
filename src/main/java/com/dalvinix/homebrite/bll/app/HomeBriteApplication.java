/*
 * Sets up the whole process when Android creates it, before any activity. It records build and
 * cloud identity facts, starts the cloud SDK and the mesh manager, and registers the router
 * providers. It then tracks living activities through ActivityStackFeeder and starts push. There,
 * each new token is saved and registered with the cloud, and each push message becomes a system
 * notification.
 */
package com.dalvinix.homebrite.bll.app;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;

import com.dalvinix.homebrite.R;
import com.tuya.gcmpushsdk.IPushListener;
import com.tuya.gcmpushsdk.ITokenListener;
import com.tuya.smart.home.group.GroupActionProvider;
import com.tuya.smart.router.ActionBusiness;
import com.tuyasmart.stencil.app.StencilApp;

import java.util.Locale;

import unnamed.ActivityStack;
import unnamed.AppInfo;
import unnamed.AppManager;
import unnamed.CloudBusiness;
import unnamed.GcmManager;
import unnamed.GcmTokenStore;
import unnamed.HomeBriteProvider;
import unnamed.PushMessage;
import unnamed.SdkInitializer;
import unnamed.ServerConfig;

/**
 * The app's process-wide start: Android creates it from the manifest before any activity.
 * StencilApp fills the process facts the cloud SDK reads; here the app's facts, the SDK, the mesh
 * half's manager, and the router provider that links the two halves.
 */
public class HomeBriteApplication extends StencilApp {

    @Override
    public void onCreate() {
        // Runs first so the base class has filled the process facts before the app's own setup
        // reads them.
        super.onCreate();
        // The debug flag is true when the manifest marks the app debuggable.
        AppInfo.init(this, (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0,
                getString(R.string.cloud_ttid));
        // Receives AppInfo.ttid, so AppInfo is initialized just before.
        SdkInitializer.init(this, getString(R.string.cloud_app_id), getString(R.string.cloud_app_key),
                AppInfo.ttid, new ServerConfig(StencilApp.EnvConfig.ONLINE));
        AppManager.getInstance(this);
        ActionBusiness.register(new HomeBriteProvider());
        ActionBusiness.register(new GroupActionProvider());
        registerActivityLifecycleCallbacks(new ActivityStackFeeder());
        startPush();
    }

    /** Push: the GCM token is stored and registered with the cloud; a message becomes a notification. */
    private void startPush() {
        GcmTokenStore.init(this);
        GcmManager gcm = GcmManager.getInstance();
        gcm.init(this, getString(R.string.cloudmore_gcm_sender_id));
        gcm.setTokenListener(new ITokenListener() {
            @Override
            public void a(String token) {
                GcmTokenStore.saveToken(token);
                // The language code is sent as 1 for "en" and 0 for any other, so "de" gives 0.
                new CloudBusiness().registerPush(token, "en".equals(Locale.getDefault().getLanguage()) ? 1 : 0, null, "gcm");
            }
        });
        gcm.setPushListener(new IPushListener() {
            @Override
            public void a(PushMessage message) {
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                Notification.Builder n = new Notification.Builder(HomeBriteApplication.this);
                // Notification channels exist only from API 26, and there a notification without a
                // channel is not shown.
                if (Build.VERSION.SDK_INT >= 26) {
                    nm.createNotificationChannel(new NotificationChannel("push", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
                    n.setChannelId("push");
                }
                n.setSmallIcon(R.drawable.ic_launcher).setAutoCancel(true)
                        .setContentTitle(message.getBundle().getString("title"))
                        .setContentText(message.getBundle().getString("message"));
                // The millisecond clock truncated to int gives each message its own id, so
                // notifications stack; two in the same millisecond share one.
                nm.notify((int) System.currentTimeMillis(), n.build());
            }
        });
        // Runs after both listeners are set, so a token obtained here reaches the token listener.
        gcm.startRegistration(this);
    }

    /** Activities enter ActivityStack when created and leave it when destroyed. */
    private static class ActivityStackFeeder implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            ActivityStack.addActivity(activity);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            ActivityStack.removeActivity(activity);
        }

        /**
         * The remaining lifecycle events do not affect the stack.
         */
        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    }
}
