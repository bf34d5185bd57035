package com.tuyasmart.stencil.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for the IoT cloud SDK's base Application, StencilApp (the SDK is not served by any
 * registry). Holds the application context in a static field and tells whether any activity of
 * the app is in the foreground, counted from the activity lifecycle.
 */
public class StencilApp extends Application {
    public static Context context;
    private static int startedActivities;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityStarted(Activity activity) { startedActivities++; }
            @Override public void onActivityStopped(Activity activity) { startedActivities--; }
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
            @Override public void onActivityResumed(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
    }

    public static boolean isApplicationInForeground() {
        return startedActivities > 0;
    }
}
