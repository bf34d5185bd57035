/*
 * Turns navigation and feature requests into ActionParams, each addressed to one of three provider
 * names by an action string. Some calls also carry a context and extra keyed values. Methods that
 * return something pass the params to b and cast the result. The others pass them to a and return
 * nothing.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

import com.tuya.smart.router.ActionBusiness;
import com.tuya.smart.router.TuyaProxy;
import com.tuyasmart.stencil.base.fragment.BaseFragment;
import com.tuyasmart.stencil.bean.DeviceTypeBeanWrapper;

public class DeviceAddNavigator extends ActionBusiness {
    /**
     * Each method addresses exactly one of these three provider names. The receiving side matches
     * the provider name and the action string exactly as written.
     */
    private static final String PROVIDER_PERSONAL = "PersonalProvider";
    private static final String PROVIDER_SCENE = "SceneProvider";
    private static final String PROVIDER_TUYA_CONFIG = "TuyaConfigProvider";

    //检查手势密码
    public void checkGesturePassword(Context context, int requestCode) {
        ActionParams actionParams = new ActionParams(PROVIDER_PERSONAL, "checkGesturePasssword");
        // The request code travels under the key "requestId", which is the name the receiver has
        // to read.
        actionParams.put("requestId", requestCode);
        actionParams.setContext(context);
        a(actionParams);
    }

    //获取个人中心fragment
    public BaseFragment newPersonalFragment() {
        ActionParams actionParams = new ActionParams(PROVIDER_PERSONAL, "newPersonalFragmentIntance");
        // The result of b is cast to BaseFragment. Any other result type throws ClassCastException
        // here.
        return (BaseFragment) b(actionParams);
    }

    //获取个人菜单列表
    public void getMenuList() {
        ActionParams actionParams = new ActionParams(PROVIDER_PERSONAL, "getMenuList");
        a(actionParams);
    }

    //获取场景fragment
    public BaseFragment newSceneFragment() {
        ActionParams actionParams = new ActionParams(PROVIDER_SCENE, "newSceneFragmentIntance");
        return (BaseFragment) b(actionParams);
    }

    //获取首页场景视图管理类
    public TuyaProxy newHomeSceneViewManager(Activity activity) {
        ActionParams actionParams = new ActionParams(PROVIDER_SCENE, "newHomeSceneViewManager");
        actionParams.setContext(activity);
        // The result of b is cast to TuyaProxy, so a result of another type throws
        // ClassCastException.
        return (TuyaProxy) b(actionParams);
    }

    //进入设备列表（分类列表）
    public void afterToCategory(Activity mActivity,DeviceTypeBeanWrapper deviceTypeBeanWrapper) {
        ActionParams actionParams = new ActionParams(PROVIDER_TUYA_CONFIG, "afterToCategory");
        actionParams.setContext(mActivity);
        // The wrapper is keyed by its class's simple name, "DeviceTypeBeanWrapper".
        actionParams.put("DeviceTypeBeanWrapper",deviceTypeBeanWrapper);
        a(actionParams);
    }
    //添加设备
    public void addDevice(Activity mActivity){
        ActionParams actionParams = new ActionParams(PROVIDER_TUYA_CONFIG, "addDevice");
        actionParams.setContext(mActivity);
        // Always passes go_type as -1. This method takes no caller input other than the activity.
        actionParams.put("go_type",-1);
        a(actionParams);
    }
    //进入设备添加完成后的界面
    public void afterAddDevice(Activity mActivity,String mDeviceId) {
        // The action string "afterAddDev" differs from the method name. The device id is sent
        // under "devId".
        ActionParams actionParams = new ActionParams(PROVIDER_TUYA_CONFIG, "afterAddDev");
        actionParams.put("devId",mDeviceId);
        actionParams.setContext(mActivity);
        a(actionParams);
    }



}
