package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

import com.tuya.smart.home.R;

/**
 * The card shown a while after the home screen starts: a short hint how to use the lists.
 */
public class CardPanel {
    private final Activity activity;
    private Dialog dialog;

    public CardPanel(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        if (activity.isFinishing()) {
            return;
        }
        dialog = new AlertDialog.Builder(activity).setMessage(R.string.cloud_card_text)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }
}
