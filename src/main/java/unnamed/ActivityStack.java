/*
 * Keeps a process-wide list of weak references to activities so they can all be finished together,
 * plus device build values read once when the class loads. Adding, removing and the finishing task
 * all lock on the class, so the list changes under one lock.
 */
package unnamed;

import android.app.Activity;
import android.os.Build;

import com.tuya.smart.android.base.executor.TuyaExecutor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ActivityStack {
    private static ArrayList<WeakReference<Activity>> activities = new ArrayList<>();

    public final static String osVersion = Build.VERSION.RELEASE;
    public final static int sdkVersion = Build.VERSION.SDK_INT;
    public final static String deviceModel = Build.MODEL;

    // WeakReference has identity equality, so look entries up by their referent
    private static int indexOf(Activity activity) {
        // Not synchronized itself, because both callers already hold the class lock. A null
        // argument matches the first entry whose activity has been collected.
        for (int i = 0; i < activities.size(); i++) {
            if (activities.get(i).get() == activity) {
                return i;
            }
        }
        return -1;
    }

    public static synchronized void addActivity(Activity activity) {
        WeakReference<Activity> act = new WeakReference<>(activity);
        // Adding the same activity twice leaves one entry.
        if (indexOf(activity) == -1) {
            activities.add(act);
        }
    }

    public static synchronized void removeActivity(Activity activity) {
        int index = indexOf(activity);
        if (index != -1) {
            activities.remove(index);
        }
    }

    public static void finishAll() {
        // Returns at once; the finishing and clearing happen later on the executor thread, under
        // the same class lock.
        TuyaExecutor.getInstance().getExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                synchronized (ActivityStack.class) {
                    for (WeakReference<Activity> activity : activities) {
                        if(activity != null && activity.get() != null){
                            activity.get().finish();
                        }
                    }
                    activities.clear();
                }
            }
        });
    }
}
