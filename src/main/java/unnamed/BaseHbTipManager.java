/*
 * Shared base for the tip managers. Each instance creates its own HbTipSettings and passes the
 * show decision and tip handling to it. updateTipView turns that decision into the visibility of
 * the view given to the constructor.
 */
package unnamed;

import android.content.Context;

import com.tuya.smart.home.hb.IHBTipManager;
import com.tuya.smart.home.lamp.view.IHbTipView;

public abstract class BaseHbTipManager implements IHBTipManager {
    private HbTipSettings tipSettings;
    private IHbTipView tipView;

    public BaseHbTipManager(IHbTipView mView) {
        tipSettings = new HbTipSettings();
        tipView = mView;
    }


    @Override
    public void updateTipView() {
        tipView.setVisible(shouldShowTip());
    }

    @Override
    public void handleTip(Context activity) {
        tipSettings.handleTip(activity);
    }

    @Override
    public boolean shouldShowTip() {
        return tipSettings.shouldShowTip();
    }
}
