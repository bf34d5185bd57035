/*
 * Rebuilds the home list from the SDK's group and device lists on each refreshDevices call, taking
 * each item object by id from the subclass's getOrCreateBean. fill sets each item's title, online,
 * shared and switch flags and replaces its cells with a single switch cell. saveBean puts one bean
 * into the list by id, and onDetach empties it.
 */
package unnamed;

import com.tuya.smart.home.R;
import com.tuya.smart.sdk.TuyaUser;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.GroupBean;
import com.tuyasmart.stencil.app.StencilApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The home's items ("group-<id>", then "dev-<devId>") read from the SDK, each with one cell for its
 * switch data point ("1") showing on (with the brightness, for Feit lights) or off.
 */
public abstract class DeviceShowBaseModel {
    protected List<HomeItemUiBean> homeItems = new ArrayList<>();

    public void refreshDevices() {
        // Collected in a separate list and swapped in at the end, so homeItems still holds the
        // previous items while the new ones are built.
        List<HomeItemUiBean> items = new ArrayList<>();
        for (GroupBean group : TuyaUser.getDeviceInstance().getGroupList()) {
            HomeItemUiBean bean = getOrCreateBean("group-" + group.getId());
            boolean online = false;
            boolean on = false;
            for (String devId : group.getDevIds()) {
                DeviceBean dev = TuyaUser.getDeviceInstance().getDev(devId);
                // A group is online if any member is, and on if any online member has data point 1
                // true; a group whose members are all offline shows off.
                if (dev != null && dev.getIsOnline()) {
                    online = true;
                    on |= isOn(dev);
                }
            }
            fill(bean, group.getName(), online, group.isShare(), on, null);
            items.add(bean);
        }
        for (DeviceBean dev : TuyaUser.getDeviceInstance().getDevList()) {
            HomeItemUiBean bean = getOrCreateBean("dev-" + dev.getDevId());
            // Brightness text only for a Feit light that is on; otherwise fill falls back to the
            // on or off strings.
            String percent = isOn(dev) && PanelUiChecker.isFeitLightUi(dev.getUiType(), dev.getUiName())
                    ? PanelUiChecker.getPercentText(dev) : null;
            fill(bean, dev.getName(), dev.getIsOnline(), Boolean.TRUE.equals(dev.getIsShare()), isOn(dev), percent);
            items.add(bean);
        }
        homeItems.clear();
        homeItems.addAll(items);
    }

    static boolean isOn(DeviceBean dev) {
        // Only a Boolean true counts; a missing "1" or any other value reads as off.
        return Boolean.TRUE.equals(dev.getDps().get("1"));
    }

    private static void fill(HomeItemUiBean bean, String title, boolean online, boolean shared, boolean on, String percent) {
        bean.setTitle(title);
        bean.setOnline(online);
        bean.setShared(shared);
        bean.setSwitchStatus(on ? 1 : 0);
        HomeItemDeviceUiBean cell = new HomeItemDeviceUiBean();
        cell.setParentId(bean.getId());
        cell.setId("1");
        cell.setTitle(StencilApp.context.getString(R.string.cloud_dp_switch));
        cell.setStatus(on ? (percent != null ? percent : StencilApp.context.getString(R.string.cloud_on))
                : StencilApp.context.getString(R.string.cloud_off));
        cell.setIconFontContent("&#9679;");
        cell.setOnline(online);
        cell.setSwitchStatus(on ? 1 : 0);
        cell.setIndex(on ? 2 : 0);
        bean.setDeviceUiBeanList(Collections.singletonList(cell));
    }

    protected HomeItemUiBean findBean(String id) {
        for (HomeItemUiBean bean : homeItems) {
            if (bean.getId().equals(id)) {
                return bean;
            }
        }
        return null;
    }

    protected abstract HomeItemUiBean getOrCreateBean(String id);

    public void saveBean(HomeItemUiBean bean) {
        HomeItemUiBean old = findBean(bean.getId());
        if (old == null) {
            homeItems.add(bean);
        } else {
            // Keeps the replaced item at its old position in the list.
            homeItems.set(homeItems.indexOf(old), bean);
        }
    }

    public void onDetach() {
        homeItems.clear();
    }
}
