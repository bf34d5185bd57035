/*
 * onCreate fills the statics; the foreground check counts started minus stopped activities.
 */
package com.tuyasmart.stencil.app;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Stand-in for the SDK's Application base: fills the process facts the SDK reads and tracks
 * whether an activity of the app is started (in the foreground).
 */
public class StencilApp extends Application {
    public static android.content.Context context;
    public static String appName;
    public static String PACKAGE_NAME;
    public static String PROCESS_NAME;
    private static int startedActivities;

    public enum EnvConfig { ONLINE, PREVIEW, DAILY }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        PACKAGE_NAME = getPackageName();
        PROCESS_NAME = processName();
        appName = String.valueOf(getApplicationInfo().loadLabel(getPackageManager()));
        startedActivities = 0;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityStarted(Activity a) { startedActivities++; }
            public void onActivityStopped(Activity a) { startedActivities--; }
            public void onActivityCreated(Activity a, Bundle b) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
    }

    private String processName() {
        if (Build.VERSION.SDK_INT >= 28) {
            return Application.getProcessName();
        }
        // Older APIs read cmdline up to its first NUL byte, at most 256 bytes; an IOException
        // gives the package name.
        try (FileInputStream in = new FileInputStream("/proc/self/cmdline")) {
            byte[] buf = new byte[256];
            int n = in.read(buf);
            int end = 0;
            while (end < n && buf[end] != 0) end++;
            return new String(buf, 0, end, "UTF-8");
        } catch (IOException e) {
            return getPackageName();
        }
    }

    public static boolean isApplicationInForeground() {
        return startedActivities > 0;
    }
}
