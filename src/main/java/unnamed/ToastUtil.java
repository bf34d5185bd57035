/*
 * Shows short toasts; every overload ends in show(Context, String), and the id forms first read
 * the text through the context.
 */
package unnamed;

import android.content.Context;
import android.widget.Toast;

/**
 * Short toasts, under the several names the callers use.
 */
public final class ToastUtil {

    public static void show(Context c, String msg) {
        Toast.makeText(c, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * An unknown id throws from getString before any toast is made.
     */
    public static void show(Context c, int resId) {
        show(c, c.getString(resId));
    }

    public static void showToast(Context c, String msg) {
        show(c, msg);
    }

    public static void showToast(Context c, int resId) {
        show(c, resId);
    }

    public static void showToastRes(Context c, int resId) {
        show(c, resId);
    }
}
