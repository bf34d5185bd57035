package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

import com.tuya.smart.home.R;

/**
 * Tells the user the device's firmware is too old for its panel.
 */
public final class UpgradeDialogHelper {

    public static Dialog create(Activity activity) {
        return new AlertDialog.Builder(activity).setMessage(R.string.cloud_upgrade_firmware)
                .setPositiveButton(android.R.string.ok, null).create();
    }
}
