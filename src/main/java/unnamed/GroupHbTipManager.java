/*
 * Group-type tip manager that adds nothing to BaseHbTipManager.
 */
package unnamed;

import com.tuya.smart.home.lamp.view.IHbTipView;

public class GroupHbTipManager extends BaseHbTipManager {

    public GroupHbTipManager(IHbTipView mView) {
        super(mView);
    }


}
