package com.tuya.smart.home.hb;

import android.content.Context;

/**
 * Stand-in for the SDK's HomeBrite tip manager interface (readable names, as BaseHbTipManager
 * implements them).
 */
public interface IHBTipManager {
    enum TYPE { DEVICE, GROUP }

    void updateTipView();

    void handleTip(Context context);

    boolean shouldShowTip();
}
