/*
 * Creates, without showing it, a dialog of the given theme whose window sits at the bottom edge,
 * spans the full width and is only as tall as its content.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * Dialogs that slide up from the bottom of the screen.
 */
public final class DialogUtils {

    public static Dialog createBottomDialog(Activity activity, View content, int themeRes) {
        Dialog dialog = new Dialog(activity, themeRes);
        dialog.setContentView(content);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return dialog;
    }
}
