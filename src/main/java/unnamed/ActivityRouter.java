/*
 * Static helpers that start an activity and then, when the caller is an Activity, apply an enter
 * transition and optionally finish the caller. launch and the Class overload both reduce to the
 * Intent overload.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Starts screens. anim is a transition resource (0: the default one); finish closes the caller.
 */
public final class ActivityRouter {

    public static void startActivity(Context context, Intent intent, int anim, boolean finish) {
        // Starting from a context that is not an Activity requires a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        // Runs after startActivity, so the transition applies to the launch just made.
        after(context, anim, finish);
    }

    public static void startActivity(Activity activity, Class<?> page, int anim, boolean finish) {
        startActivity(activity, new Intent(activity, page), anim, finish);
    }

    public static void launch(Activity activity, Class<?> page, int anim, boolean finish) {
        startActivity(activity, page, anim, finish);
    }

    /**
     * Needs a real Activity, since results return to it; no new-task flag is added.
     */
    public static void startActivityForResult(Activity activity, Intent intent, int requestCode, int anim, boolean finish) {
        activity.startActivityForResult(intent, requestCode);
        after(activity, anim, finish);
    }

    /**
     * Does nothing for a non-Activity context, even when anim or finish is set.
     */
    private static void after(Context context, int anim, boolean finish) {
        if (context instanceof Activity) {
            if (anim != 0) {
                ((Activity) context).overridePendingTransition(anim, 0);
            }
            if (finish) {
                ((Activity) context).finish();
            }
        }
    }
}
