/*
 * Builds the more-options menu for a device or group panel as a flat list of MenuBean. getMenus
 * picks one of four builders by moreType. Each builder fills one or two sections of IMenuBean
 * rows, each row holding a title, an optional subtitle, a flag string and the action ID as a
 * string. MenuBeanUtil.flattenMenus then merges the sections in order. The device, home and group
 * builders look up the DeviceBean and append optional rows only when DeviceCapabilityUtil reports
 * support.
 */
package unnamed;

import android.content.Context;

import com.tuya.smart.android.mvp.model.BaseModel;
import com.tuya.smart.panel.R;
import com.tuya.smart.panel.base.model.IPanelMoreModel;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.sdk.TuyaUser;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuyasmart.stencil.bean.IMenuBean;
import com.tuyasmart.stencil.bean.MenuBean;

import java.util.ArrayList;
import java.util.List;

public class PanelMoreModel extends BaseModel implements IPanelMoreModel {
    public PanelMoreModel(Context ctx) {
        super(ctx);
    }
    @Override
    public List<MenuBean> getMenus(Context context, String devId, int moreType, String devfrom) {
        List<MenuBean> menus;
        // Type 1 builds device rows, 2 the same plus a create-group row, 3 group rows and 4
        // shared-device rows; any other value gives an empty list, never null.
        switch (moreType) {
            case 1:
                menus = buildDeviceMenus(context, devId, devfrom);
                break;
            case 2:
                menus = buildHomeMenus(context, devId, devfrom);
                break;
            case 3:
                menus = buildGroupEditMenus(context, devId, devfrom);
                break;
            case 4:
                menus = buildSharedMenus(devId, devfrom);
                break;
            default:
                menus = new ArrayList<MenuBean>();
                break;
        }
        return menus;
    }

    /**
     * Echo
     */
    private static void addEchoMenu(ArrayList<IMenuBean> mes) {
        // Like every row here, the action ID is stored as the string form of its R.id value rather
        // than as the int.
        mes.add(new IMenuBean(TuyaSdk.getApplication().getString(R.string.menu_title_echo), "1",String.valueOf(R.id.action_echo)));
    }

    /**
     * 设备面板更多菜单
     */
    private static List<MenuBean> buildDeviceMenus(Context context, String id, String devfrom) {
        // The first section holds rename (with devfrom as subtitle), share and device info, then
        // any capability rows, and the second section holds feedback and check update. With both
        // capabilities supported, the first section reads rename, share, info, Echo, Google Home.
        ArrayList<IMenuBean> me = new ArrayList<IMenuBean>();
        me.add(new IMenuBean(TuyaSdk.getApplication().getString(R.string.rename_device), devfrom, "1",String.valueOf(R.id.action_rename)));
        me.add(new IMenuBean(TuyaSdk.getApplication().getString(R.string.menu_title_share), "1",String.valueOf(R.id.action_share)));
        me.add(new IMenuBean(TuyaSdk.getApplication().getString(R.string.ty_equipment_information), "1",String.valueOf(R.id.action_dev_info)));
        DeviceBean dev = TuyaUser.getDeviceInstance().getDev(id);
        addConditionalMenus(context, dev, me);
        ArrayList<IMenuBean> me1 = new ArrayList<IMenuBean>();
        me1.add(new IMenuBean(TuyaSdk.getApplication().getString(R.string.feedback_title), "1", String.valueOf(R.id.action_feedback)));
        me1.add(new IMenuBean(TuyaSdk.getApplication().getString(R.string.check_update), "1",String.valueOf(R.id.action_check_update)));
        ArrayList<ArrayList<IMenuBean>> menuList = new ArrayList<ArrayList<IMenuBean>>();
        menuList.add(me);
        menuList.add(me1);
        return MenuBeanUtil.flattenMenus(menuList);
    }
    /**
     * 分享设备面板更多菜单
     */
    private static List<MenuBean> buildSharedMenus(String devId, String devfrom) {
        ArrayList<IMenuBean> me = new ArrayList<IMenuBean>();
        // A single section: the source row carries devfrom as subtitle and flag "0", unlike every
        // other row in this file, which uses "1". The feedback row passes an explicit null
        // subtitle.
        me.add(new IMenuBean(TuyaSdk.getApplication().getString(R.string.ty_share_beshared), devfrom, "0",String.valueOf(R.id.action_dev_from)));
        me.add(new IMenuBean(TuyaSdk.getApplication().getString(R.string.feedback_title), null, "1",String.valueOf(R.id.action_feedback)));
        ArrayList<ArrayList<IMenuBean>> menuList = new ArrayList<ArrayList<IMenuBean>>();
        menuList.add(me);
        return MenuBeanUtil.flattenMenus(menuList);
    }


    /**
     * 可创建群组的设备面板更多菜单
     */
    private static List<MenuBean> buildHomeMenus(Context context, String id, String devfrom) {
        // Same as the device menu, except that a create-group row comes after device info and
        // before the capability rows.
        ArrayList<IMenuBean> me = new ArrayList<IMenuBean>();
        me.add(new IMenuBean(TuyaSdk.getApplication().getString(R.string.rename_device), devfrom, "1",String.valueOf(R.id.action_rename)));
        me.add(new IMenuBean(TuyaSdk.getApplication().getString(R.string.menu_title_share), "1",String.valueOf(R.id.action_share)));
        me.add(new IMenuBean(TuyaSdk.getApplication().getString(R.string.ty_equipment_information), "1",String.valueOf(R.id.action_dev_info)));
        me.add(new IMenuBean(TuyaSdk.getApplication().getString(R.string.group_create), "1",String.valueOf(R.id.action_add_group)));
        DeviceBean dev = TuyaUser.getDeviceInstance().getDev(id);
        addConditionalMenus(context, dev, me);
        ArrayList<IMenuBean> me1 = new ArrayList<IMenuBean>();
        me1.add(new IMenuBean(TuyaSdk.getApplication().getString(R.string.feedback_title), "1", String.valueOf(R.id.action_feedback)));
        me1.add(new IMenuBean(TuyaSdk.getApplication().getString(R.string.check_update), "1", String.valueOf(R.id.action_check_update)));
        ArrayList<ArrayList<IMenuBean>> menuList = new ArrayList<ArrayList<IMenuBean>>();
        menuList.add(me);
        menuList.add(me1);
        return MenuBeanUtil.flattenMenus(menuList);
    }

    /*
     * Add menus that may not be supported on some devices
     */
    private static void addConditionalMenus(Context context, DeviceBean device, ArrayList<IMenuBean> me) {
        // The two checks run independently, so a device may get neither, one or both rows, with
        // Echo always before Google Home.
        if (DeviceCapabilityUtil.supportsEcho(context, device)) {
            addEchoMenu(me);
        }
        if (DeviceCapabilityUtil.supportsGoogleHome(context, device)) {
            addGoogleHomeMenu(me);
        }
    }

    /**
     * Google Home
     */
    private static void addGoogleHomeMenu(ArrayList<IMenuBean> mes) {
        mes.add(new IMenuBean(TuyaSdk.getApplication().getString(R.string.menu_title_gh), "1",String.valueOf(R.id.action_google_home)));
    }

    /**
     * 群組更多菜单
     */
    private static List<MenuBean> buildGroupEditMenus(Context context, String id, String devfrom) {
        // Group rows are rename (with devfrom as subtitle) and edit devices, followed by
        // capability rows for the device looked up by id. The second section has only feedback,
        // with no check-update row.
        ArrayList<IMenuBean> me = new ArrayList<IMenuBean>();
        me.add(new IMenuBean(TuyaSdk.getApplication().getString(R.string.group_rename), devfrom, "1",String.valueOf(R.id.action_group_rename)));
        me.add(new IMenuBean(TuyaSdk.getApplication().getString(R.string.group_edit_devices), "1",String.valueOf(R.id.action_edit_group)));
        DeviceBean dev = TuyaUser.getDeviceInstance().getDev(id);
        addConditionalMenus(context, dev, me);
        ArrayList<IMenuBean> me1 = new ArrayList<IMenuBean>();
        me1.add(new IMenuBean(TuyaSdk.getApplication().getString(R.string.feedback_title), "1", String.valueOf(R.id.action_feedback)));
        ArrayList<ArrayList<IMenuBean>> menuList = new ArrayList<ArrayList<IMenuBean>>();
        menuList.add(me);
        menuList.add(me1);
        return MenuBeanUtil.flattenMenus(menuList);
    }

    /**
     * The model holds no fields, so there is nothing to release.
     */
    @Override
    public void onDestroy() {

    }

}
