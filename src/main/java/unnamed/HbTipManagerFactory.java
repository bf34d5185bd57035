/*
 * Maps a tip-manager type to a concrete manager bound to the given view. DEVICE and GROUP each get
 * their own class, and any other value returns null.
 */
package unnamed;

import com.tuya.smart.home.hb.IHBTipManager;
import com.tuya.smart.home.lamp.view.IHbTipView;

public class HbTipManagerFactory {

    public static IHBTipManager create(IHBTipManager.TYPE type, IHbTipView view) {
        BaseHbTipManager hbTipManager = null;
        switch (type) {
            case DEVICE:
                hbTipManager = new DeviceHbTipManager(view);
                break;
            case GROUP:
                hbTipManager = new GroupHbTipManager(view);
                break;
        }
        return hbTipManager;
    }
}
