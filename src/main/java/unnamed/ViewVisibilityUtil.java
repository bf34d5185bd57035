/*
 * Sets a view's visibility: hide keeps its layout space, and gone gives it up.
 */
package unnamed;

import android.view.View;

public final class ViewVisibilityUtil {

    public static void show(View v) {
        v.setVisibility(View.VISIBLE);
    }

    public static void hide(View v) {
        v.setVisibility(View.INVISIBLE);
    }

    public static void gone(View v) {
        v.setVisibility(View.GONE);
    }
}
