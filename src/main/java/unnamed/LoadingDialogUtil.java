/*
 * Keeps at most one ProgressDialog in a static field: show dismisses any earlier one before making
 * a new non-cancelable dialog, and the other names call show or dismiss.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * One loading dialog at a time, under the several names the callers use.
 */
public final class LoadingDialogUtil {
    private static ProgressDialog dialog;

    public static void show(Context c, int msgRes) {
        dismiss();
        dialog = new ProgressDialog(c);
        dialog.setMessage(c.getString(msgRes));
        dialog.setCancelable(false);
        dialog.show();
    }

    public static void showLoading(Context c, int msgRes) {
        show(c, msgRes);
    }

    public static void dismiss() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // Cleared even when not showing, so a second dismiss does nothing.
            dialog = null;
        }
    }

    public static void hideLoading() {
        dismiss();
    }

    public static void dismissLoading() {
        dismiss();
    }
}
