package unnamed;

import android.content.Context;
import android.content.Intent;

/**
 * The cloud session ended: the app starts over from its launcher screen.
 */
public final class LoginNavigator {

    public static void gotoLogin(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }
}
