/*
 * Device-type tip manager that adds nothing to BaseHbTipManager.
 */
package unnamed;

import com.tuya.smart.home.lamp.view.IHbTipView;

public class DeviceHbTipManager extends BaseHbTipManager {

    public DeviceHbTipManager(IHbTipView mView) {
        super(mView);
    }
}
