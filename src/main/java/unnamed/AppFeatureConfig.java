/*
 * Reads build-time feature switches from bool resources through a context held by a short-lived
 * wrapper.
 */
package unnamed;

import android.content.Context;

import com.tuya.smart.home.R;

/**
 * Which optional home features this app build has (bool resources).
 */
public class AppFeatureConfig {
    private final Context context;

    private AppFeatureConfig(Context context) {
        this.context = context;
    }

    /**
     * Builds a new wrapper on every call; nothing is cached.
     */
    public static AppFeatureConfig get(Context context) {
        return new AppFeatureConfig(context);
    }

    public boolean isSupportExperience() {
        // Re-read from resources on each call, so the value follows the current resource
        // configuration.
        return context.getResources().getBoolean(R.bool.cloud_support_experience);
    }

    public boolean isSupportSceneShortCut() {
        return context.getResources().getBoolean(R.bool.cloud_support_scene_shortcut);
    }
}
