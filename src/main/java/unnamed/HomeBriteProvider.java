/*
 * Action provider that registers the HbMainActivity page and handles named actions: it opens that
 * activity, clears the stored config, or reports whether a default config can be loaded, and
 * passes unknown queries to the base class.
 */
package unnamed;

import android.app.Activity;

import com.dalvinix.homebrite.dal.models.Config;
import com.dalvinix.homebrite.uil.activities.HbMainActivity;

public class HomeBriteProvider extends BaseActionProvider {
    @Override
    protected void registerPages() {
        addPage("HomeBrite", HbMainActivity.class);
    }

    @Override
    public String getProviderName() {
        return "HomeBritePrivider";
    }

    @Override
    public void handleAction(ActionParams actionParams) {
    	// Action names not listed here are ignored.
    	switch (actionParams.getActionName()) {
    	case "action_goto_homebrite":
    		// The activity in the params must be an Activity, or the cast throws.
    		Activity activity = (Activity) actionParams.getActivity();
    		ActivityRouter.launch(activity, HbMainActivity.class, 0, false);
    		break;
    	case "action_clear_config":
    		Config.clearConfig();
    		break;
    	}
    }
    
    @Override
    public ActionResult queryAction(ActionParams actionParams) {
    	ActionResult result = null;
        switch (actionParams.getActionName()) {
        	case "action_query_hb_device_exist":
        		result = ActionResult.of(hasHomeBriteDevice(), actionParams);
        		break;
        	default:
        		result = super.queryAction(actionParams);
        }
        return result;
    }
    
    private boolean hasHomeBriteDevice() {
    	// A device counts as present whenever a default config loads as non-null.
    	Config config = Config.loadDefaultConfig();  
    	return config != null;
    }
}
