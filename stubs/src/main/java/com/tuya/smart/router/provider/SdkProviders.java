package com.tuya.smart.router.provider;

import android.content.Context;
import android.content.Intent;

import com.tuya.smart.home.R;
import com.tuya.smart.home.lamp.activity.DeviceConfigTypeActivity;
import com.tuya.smart.home.lamp.activity.DevicePairActivity;
import com.tuya.smart.router.ActionBusiness;
import com.tuyasmart.stencil.bean.DeviceTypeBean;
import com.tuyasmart.stencil.bean.DeviceTypeBeanWrapper;

import unnamed.ActionParams;
import unnamed.ActionResult;
import unnamed.BaseActionProvider;

/**
 * Stand-ins for the router providers of the SDK's modules that the app calls: "PersonalProvider"
 * (the Echo and Google Home link pages, settings in the resources) and "TuyaConfigProvider" (add
 * a device: the device-type list, then the pairing stand-in for the chosen type). register() adds
 * them to the router; the SDK does it at its start.
 */
public final class SdkProviders {

    public static void register() {
        ActionBusiness.register(new BaseActionProvider() {
            protected void registerPages() {
            }

            public String getProviderName() {
                return "PersonalProvider";
            }

            public ActionResult queryAction(ActionParams p) {
                Context c = com.tuya.smart.sdk.TuyaSdk.getApplication();
                if ("getEchoUrl".equals(p.getActionName())) {
                    return ActionResult.of(c.getString(R.string.cloudmore_echo_url), p);
                } else if ("getGoogleUrl".equals(p.getActionName())) {
                    return ActionResult.of(c.getString(R.string.cloudmore_google_url), p);
                }
                return null;
            }
        });
        ActionBusiness.register(new BaseActionProvider() {
            protected void registerPages() {
                addPage("addDevice", DeviceConfigTypeActivity.class);
                addPage("afterToCategory", DevicePairActivity.class);
            }

            public String getProviderName() {
                return "TuyaConfigProvider";
            }

            public void handleAction(ActionParams p) {
                if ("addDevice".equals(p.getActionName())) {
                    p.getActivity().startActivity(new Intent(p.getActivity(), getPage("addDevice")));
                } else if ("afterToCategory".equals(p.getActionName())) {
                    DeviceTypeBean type = ((DeviceTypeBeanWrapper) p.get("DeviceTypeBeanWrapper")).getBean();
                    p.getActivity().startActivity(new Intent(p.getActivity(), getPage("afterToCategory"))
                            .putExtra(DevicePairActivity.EXTRA_TYPE_ID, type.getId())
                            .putExtra(DevicePairActivity.EXTRA_TYPE_NAME, type.getName()));
                }
            }
        });
    }
}
