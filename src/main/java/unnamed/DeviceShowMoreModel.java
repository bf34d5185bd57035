/*
 * Keeps each home item's shown flag in a JSON list under one config key, so the choice outlasts
 * the process. The constructor loads the list. getOrCreateBean seeds new items from it or writes
 * back an existing item's flag. saveBean records changes, and refreshDevices prunes entries whose
 * id matches no home item. Every write serializes the whole list.
 */
package unnamed;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;

public class DeviceShowMoreModel extends DeviceShowBaseModel {

    private List<DeviceShowBean> showBeans;

    public DeviceShowMoreModel() {
        super();
        // A missing or empty config, or JSON that parses to null, leaves an empty list, so
        // showBeans is never null.
        String config = ConfigStore.getString("device_show_more_config_json", "");
        if (TextUtils.isEmpty(config)) {
            showBeans = new ArrayList<>();
        } else {
            showBeans = JSONArray.parseArray(config, DeviceShowBean.class);
            if (showBeans == null) {
                showBeans = new ArrayList<>();
            }
        }
    }

    /**
     * Linear search by id that skips entries with empty ids; if ids repeat, the first match wins.
     */
    private DeviceShowBean findShowBean(String id) {
        DeviceShowBean data = null;
        for (DeviceShowBean bean : showBeans) {
            if (!TextUtils.isEmpty(bean.getId())) {
                if (bean.getId().equals(id)) {
                    data = bean;
                    break;
                }
            }
        }
        return data;
    }

    private boolean isShownById(String id) {
        DeviceShowBean bean = findShowBean(id);
        // An id with no stored entry counts as not shown.
        return bean != null && bean.isShown();
    }

    private void saveShown(String id, boolean isShown) {
        DeviceShowBean showBean = findShowBean(id);
        // The store is rewritten when a new entry is added, when an existing flag changes, or when
        // stale entries are removed.
        if (showBean == null) {
            showBean = new DeviceShowBean();
            showBean.setId(id);
            showBean.setShown(isShown);
            showBeans.add(showBean);
            ConfigStore.putString("device_show_more_config_json", JSONArray.toJSONString(showBeans));
        } else if (showBean.isShown() != isShown) {
            showBean.setShown(isShown);
            ConfigStore.putString("device_show_more_config_json", JSONArray.toJSONString(showBeans));
        }
    }

    @Override
    public void refreshDevices() {
        super.refreshDevices();
        // Pruning runs after super so homeItems already holds the refreshed items.
        removeStaleBeans();
    }

    private void removeStaleBeans() {
        // With no home items nothing is pruned, so an empty list never wipes the stored flags.
        if (!homeItems.isEmpty()) {
            List<DeviceShowBean> removeList = new ArrayList<>();
            for (DeviceShowBean showBean : showBeans) {
                String curId = showBean.getId();
                boolean found = false;
                for (HomeItemUiBean bean : homeItems) {
                    // Ids compare exactly: a stored entry "dev-1" is kept only if some home item
                    // has the id "dev-1".
                    if (bean.getId().equals(curId)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    removeList.add(showBean);
                }
            }
            if (!removeList.isEmpty()) {
                showBeans.removeAll(removeList);
                ConfigStore.putString("device_show_more_config_json", JSONArray.toJSONString(showBeans));
            }
        }
    }

    @Override
    protected HomeItemUiBean getOrCreateBean(String devId) {
        HomeItemUiBean bean = findBean(devId);
        if (bean == null) {
            bean = new HomeItemUiBean();
            bean.setId(devId);
            // A new item starts with its stored flag, or hidden when none is stored.
            bean.setShown(isShownById(devId));
            homeItems.add(bean);
        } else {
            // For an item already in memory, the in-memory flag wins and is written to the store
            // when it differs.
            saveShown(devId, bean.isShown());
        }
        return bean;
    }

    @Override
    public void saveBean(HomeItemUiBean bean) {
        // The flag is stored before the base class handles the bean.
        saveShown(bean.getId(), bean.isShown());
        super.saveBean(bean);
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }
}
