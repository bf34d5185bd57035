package unnamed;

import android.content.Context;

import com.tuya.smart.router.ActionBusiness;

/**
 * The HomeBrite tip on the home lists: shown once the mesh half has a configuration; its click
 * opens the mesh half. Both go through HomeBriteProvider on the router.
 */
public class HbTipSettings extends ActionBusiness {
    private static final String PROVIDER_HOMEBRITE = "HomeBritePrivider";

    public boolean shouldShowTip() {
        return Boolean.TRUE.equals(a(new ActionParams(PROVIDER_HOMEBRITE, "action_query_hb_device_exist"), Boolean.class));
    }

    public void handleTip(Context context) {
        ActionParams actionParams = new ActionParams(PROVIDER_HOMEBRITE, "action_goto_homebrite");
        actionParams.setContext(context);
        a(actionParams);
    }
}
