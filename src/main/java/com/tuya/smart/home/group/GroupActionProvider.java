/*
 * Hands the home module's group actions to the group device list screen. The constructor path
 * registers the "GroupDeviceList" page, the router finds this provider by its name, and
 * handleAction turns createGroup and editGroup into startAdd and startEdit calls, using values
 * read from the ActionParams map.
 */
package com.tuya.smart.home.group;

import com.tuya.smart.home.group.activity.GroupDeviceListActivity;

import unnamed.ActionParams;
import unnamed.BaseActionProvider;

/**
 * The home module's router provider "HomeProvider" for group editing: PanelActionBusiness's
 * createGroup and editGroup actions open GroupDeviceListActivity.
 */
public class GroupActionProvider extends BaseActionProvider {
    @Override
    protected void registerPages() {
        addPage("GroupDeviceList", GroupDeviceListActivity.class);
    }

    @Override
    public String getProviderName() {
        return "HomeProvider";
    }

    @Override
    public void handleAction(ActionParams actionParams) {
        // Action names other than these two match no case and do nothing.
        switch (actionParams.getActionName()) {
            case "createGroup":
                // The context must be set on the params beforehand. productId and devId must be
                // Strings, or the cast throws ClassCastException.
                GroupDeviceListActivity.startAdd(actionParams.getActivity(),
                        (String) actionParams.get("productId"), (String) actionParams.get("devId"));
                break;
            case "editGroup":
                // groupId must be present as a Long: a missing value unboxes null into the long
                // parameter and throws NullPointerException.
                GroupDeviceListActivity.startEdit(actionParams.getActivity(), (Long) actionParams.get("groupId"));
                break;
        }
    }
}
