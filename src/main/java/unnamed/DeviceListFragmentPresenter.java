/*
 * Presenter behind the home device list: it turns event-bus posts (network, MQTT, device list,
 * gateway, panel download and UI updates) into view updates, and routes a tapped device or group
 * to the matching panel screen. A tap goes openItem, then openForItem, then either openGroup
 * (which picks one member device) or openResolvedPanel directly. openResolvedPanel stores the
 * resolved device and gateway in the shared devBean and gwBean fields and hands off to the
 * subclass's openPanelWithGw. onDeviceItemClick applies the environment, custom-UI and
 * gateway-version gates before opening an RN or HTML5 panel or downloading one. A successful
 * download comes back as a PanelDownloadEventModel and re-enters openForItem with the "already
 * downloaded" flag set, so a second failure ends in an error toast instead of another download.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;

import com.tuya.feitpanel.activity.FeitPanelActivity;
import com.tuya.smart.android.base.event.LogEvent;
import com.tuya.smart.android.base.event.LogEventModel;
import com.tuya.smart.android.base.event.MqttStatusEvent;
import com.tuya.smart.android.base.event.MqttStatusEventModel;
import com.tuya.smart.android.base.event.NetWorkStatusEvent;
import com.tuya.smart.android.base.event.NetWorkStatusEventModel;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.common.utils.NetworkUtil;
import com.tuya.smart.android.common.utils.TuyaUtil;
import com.tuya.smart.android.device.TuyaSmartDevice;
import com.tuya.smart.android.device.bean.DevBean;
import com.tuya.smart.android.device.bean.DevWrapperBean;
import com.tuya.smart.android.device.bean.GwBean;
import com.tuya.smart.android.device.bean.GwWrapperBean;
import com.tuya.smart.android.device.event.DeviceListChangeEvent;
import com.tuya.smart.android.device.event.DeviceListChangeEventModel;
import com.tuya.smart.android.device.event.GwRelationEvent;
import com.tuya.smart.android.device.event.GwRelationUpdateEventModel;
import com.tuya.smart.android.device.event.GwUpdateEvent;
import com.tuya.smart.android.device.event.GwUpdateEventModel;
import com.tuya.smart.android.device.model.MqttManager;
import com.tuya.smart.android.hardware.intranet.bean.HgwBean;
import com.tuya.smart.android.hardware.model.IControlCallback;
import com.tuya.smart.android.mvp.bean.Result;
import com.tuya.smart.home.base.view.IBaseDeviceListFragmentView;
import com.tuya.smart.home.group.activity.GroupDeviceListActivity;
import com.tuya.smart.home.hb.IHBTipManager;
import com.tuya.smart.home.lamp.activity.DeviceConfigTypeActivity;
import com.tuya.smart.home.white.view.IWhiteDeviceListFragmentView;
import com.tuya.smart.panel.base.activity.PanelMoreActivity;
import com.tuya.smart.panel.base.activity.TYRCTSmartPanelActivity;
import com.tuya.smart.panel.webview.activity.SmartDeviceActivity;
import com.tuya.smart.sdk.TuyaGroup;
import com.tuya.smart.sdk.TuyaUser;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.GroupBean;
import com.tuya.smart.utils.DialogUtil;
import com.tuyasmart.stencil.R;
import com.tuyasmart.stencil.app.StencilApp;
import com.tuyasmart.stencil.base.fragment.BaseFragment;
import com.tuyasmart.stencil.event.MyDeviceUpdateEvent;
import com.tuyasmart.stencil.event.PanelDownloadEvent;
import com.tuyasmart.stencil.event.UIUpdateEvent;
import com.tuyasmart.stencil.event.type.MyDeviceListUpdateModel;
import com.tuyasmart.stencil.event.type.PanelDownloadEventModel;
import com.tuyasmart.stencil.event.type.UIUpdateEventModel;
import com.tuyasmart.stencil.global.model.I18nUpdateModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.commons.lang3.BooleanUtils;

/**
 * Subclasses must implement openPanelWithGw and may override createModel, downloadPanel and
 * isDownloadSuccess to change how the list is built, how panels are fetched and which download
 * results are acted on.
 */
public abstract class DeviceListFragmentPresenter extends BaseDevicePresenter implements
        LogEvent, MqttStatusEvent, NetWorkStatusEvent, DeviceListChangeEvent,
        GwRelationEvent, GwUpdateEvent, MyDeviceUpdateEvent,
        PanelDownloadEvent, UIUpdateEvent {


    /**
     * devBean and gwBean hold the last device and gateway resolved by openResolvedPanel. The
     * language-update callback in updateI18nAndOpen reads them, not its own arguments, to re-run
     * onDeviceItemClick, and onDestroy sets both to null.
     */
    protected DevBean devBean;
    protected GwBean gwBean;
    /**
     * Consulted for the home tip by updateHbTip, loadDeviceAndGroupList, updateDeviceDisplay and
     * the delayed 12345 message in handleMessage.
     */
    protected IHBTipManager tipManager;

    public DeviceListFragmentPresenter(BaseFragment fragment, IBaseDeviceListFragmentView view) {
        super(fragment, view);
        initEventBus();
        // createModel is overridable and runs during construction, so subclass field
        // initializers have not run yet when it is called.
        model = createModel();
        // refreshDeviceData(true) renders the model's items and always ends with view.loadFinish,
        // so this loadStart is matched right away. The true flag means the background tip can only
        // be hidden on this first pass.
        this.view.loadStart();
        refreshDeviceData(true);
        // Message 12345 runs tipManager.updateTipView() in handleMessage after two seconds;
        // onDestroy removes it so it cannot fire after teardown.
        mHandler.sendEmptyMessageDelayed(12345, 2000L);
    }

    protected DeviceListBaseModel createModel() {
        // The presenter's mHandler is passed in, and handleMessage processes that handler's
        // messages.
        return new DeviceShowMorePresenter(activity, mHandler);
    }

    public void updateHbTip() {
        if (tipManager != null) {
            tipManager.handleTip(activity);
        }
    }


    @Override
    public void onEventMainThread(LogEventModel bean) {

    }

    public void reloadDevices() {
        // Unlike refreshDevices, which only re-renders what the model already holds, this shows
        // the loading state and asks the device SDK to query gateways and groups again.
        view.loadStart();
        loadDeviceAndGroupList();
    }

    /**
     * 跳转到 RN 面板
     */
    protected void openPanelActivity(GwBean gwBean,DevBean devBean,long groupId) {
        Intent intent = new Intent(activity, TYRCTSmartPanelActivity.class);
        intent.putExtra("gwId", gwBean.getGwId());
        intent.putExtra("devId", devBean.getDevId());
        intent.putExtra("uiPath",devBean.getUi());
        intent.putExtra("share",gwBean.getIsShare());
        // -1 is the "no group" sentinel used by every panel opener here. The group extra is only
        // added for a real group id.
        if (-1L != groupId) {
            intent.putExtra("extra_group_id", groupId);
        }
        ActivityRouter.startActivity(activity, intent, 0, false);
    }

    protected void openPanelOrDownload(DevBean devBean,long groupId , boolean panelDownloaded){
        // panelDownloaded is true only when this click follows a finished download (via
        // onEventMainThread(PanelDownloadEventModel) and openForItem(..., true)). If the panel
        // still can't be opened at that point, an error toast replaces a second download, which
        // prevents an endless download loop.
        if (panelDownloaded) {
            // 下载后 UI 仍然不能解析，报错提示
            ToastUtil.show(activity,R.string.download_unzip_error);
        } else {
            // 开始下载面板
            LoadingDialogUtil.show(activity,R.string.get_the_latest_ui_version);
            downloadPanel(devBean,groupId);
        }
    }

    protected void downloadPanel(DevBean devBean,long groupId) {
        // The trailing 1 tags the download as a device download; the PanelDownloadEventModel
        // handler maps type 1 back to a device lookup by devId and type 2 to a group lookup.
        DeviceGroupHelper.getInstance().downloadPanel(devBean,groupId,1);
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    protected void openCustomPanel(DeviceBean devBean, long groupId) {
        Intent intent = new Intent(activity, FeitPanelActivity.class);
        // With a group the screen title is the group's name, otherwise the device's name.
        // extra_group_id is put even when it is -1, unlike the other openers.
        if (groupId != -1L) {
            intent.putExtra("extra_device_name", TuyaUser.getDeviceInstance().getGroupBean(groupId).getName());
        } else {
            intent.putExtra("extra_device_name", devBean.getName());
        }
        intent.putExtra("ui_name", devBean.getUiName());
        intent.putExtra("devId", devBean.getDevId());
        intent.putExtra("gwId", devBean.getDevId());
        intent.putExtra("productId", devBean.getProductId());
        intent.putExtra("supportGroup", devBean.isSupportGroup());
        intent.putExtra("share", BooleanUtils.isTrue(devBean.getIsShare()));

        // 传递群组的对象
        intent.putExtra("extra_group_id", groupId);

        ActivityRouter.startActivity(activity, intent, 0, false);
    }

    /**
     * 设备点击时打开对应面板
     */
    protected void onDeviceItemClick(GwBean gwBean, DevBean devBean, long groupId, boolean panelDownloaded) {
        // The live DeviceBean is read from the user's device cache by id. Null means the device is
        // no longer in the account, so the tap ends with a toast.
        final DeviceBean dev = TuyaUser.getDeviceInstance().getDev(devBean.getDevId());

        if (dev == null) {
            ToastUtil.show(activity, R.string.no_device_found);
            return;
        }

        L.d("DeviceListFragmentPresenter", "onItemClick: " + gwBean.getGwId());

        StencilApp.EnvConfig env = SdkInitializer.getEnv();
        // 检查环境
        if (!TextUtils.equals("v", gwBean.getGwType()) && !StencilApp.EnvConfig.ONLINE.equals(env)
                && "prod".equals(gwBean.getRuntimeEnv())) {
            ToastUtil.show(activity, R.string.env_wrong_tip);
            return;
        }

        // 定制面板 UI
        if (PanelUiChecker.isFeitLightUi(devBean.getUiType(), devBean.getUiName())) {
            openCustomPanel(dev, groupId);
            return;
        }

        GwWrapperBean wrapperTemp = TuyaSmartDevice.getInstance().getGw(gwBean.getGwId());
        if (null != wrapperTemp) {
            // hgwVer stays null when the gateway has no hub bean; that null is passed to the 3.2
            // check as is. If either the hub check or the 2.2 protocol-version check returns true,
            // the upgrade dialog is shown and nothing opens.
            String hgwVer = null;
            HgwBean hgwBean = wrapperTemp.getHgwBean();
            if (null != hgwBean)
                hgwVer = hgwBean.version;

            if (TuyaUtil.checkHgwLastVersion(hgwVer, 3.2F)
                    || TuyaUtil.checkPvLastVersion(wrapperTemp.getGwBean().getPv(), 2.2F)) {
                UpgradeDialogHelper.create(activity).show();
                return;
            }
        }

        String uiPath = devBean.getUi();
        // Only the exact ui type "RN" takes this branch; every other value, null included, is
        // treated as an HTML5 panel. setRnPanel records the panel kind for uiPath before the
        // downloaded-or-present check in both branches.
        if (TextUtils.equals("RN", devBean.getUiType())) {
            // An RN device whose getRnFind is false gets the upgrade dialog instead of a download
            // attempt.
            if (!devBean.getRnFind()) {
                UpgradeDialogHelper.create(activity).show();
                return;
            }

            I18nManager.setRnPanel(uiPath, true);
            if (I18nManager.isPanelDownloaded(uiPath)) {
                openRnPanel(gwBean, devBean, groupId);
                return;
            }
            // 开始下载面板
            openPanelOrDownload(devBean, groupId, panelDownloaded);
        } else {

            // HTML5 面板
            I18nManager.setRnPanel(uiPath, false);
            if (RnPanelChecker.isH5PanelPresent(uiPath)) {
                openH5Page(gwBean, devBean, groupId);
                return;
            }
            // 开始下载面板
            openPanelOrDownload(devBean, groupId, panelDownloaded);
        }
    }

    @Override
    protected void onPanelMoreAction(int requestCode, Object device) {
        // Request codes 2 and 4 carry a DeviceBean and open the more-actions screen by device id;
        // codes 3 and 5 carry a GroupBean and pass the group id instead. Passing the wrong object
        // type for a code throws ClassCastException.
        if (requestCode == 2 || requestCode == 4) {
            DeviceBean deviceBean = (DeviceBean) device;
            PanelMoreActivity.gotPanelMoreActivity(activity, requestCode, deviceBean.getDevId(), deviceBean.getName(), null, -1L);
        }
        if (requestCode == 5 || requestCode == 3) {
            GroupBean groupBean = (GroupBean) device;
            PanelMoreActivity.gotPanelMoreActivity(activity, requestCode, null, groupBean.getName(), null, groupBean.getId());
        }
    }

    /**
     * 打开 H5 界面
     */
    private void openH5Page(GwBean gwBean, DevBean devBean, long groupId) {
        openSmartDeviceActivity(gwBean, devBean, groupId);
        TrackerUtil.track(activity, "home_goto_h5");
    }

    /**
     * 跳转 RN
     */
    private void openRnPanel(GwBean gwBean, DevBean devBean, long groupId) {

        // The language pack is only fetched when the device reports an i18nTime above zero and the
        // pack for that product and time is not ready. Otherwise the panel opens at once and the
        // visit is tracked.
        if (devBean.getI18nTime() > 0 && !I18nManager.isI18nReady(devBean.getProductId(), devBean.getI18nTime())) {
            // The callback re-enters onDeviceItemClick using the shared gwBean and devBean fields.
            // It therefore relies on openResolvedPanel having set them to this same device.
            updateI18nAndOpen(devBean.getProductId(), devBean.getI18nTime(), groupId);
        } else {
            openPanelActivity(gwBean, devBean, groupId);
            TrackerUtil.track(activity, "home_goto_rn");
        }
    }

    /**
     * 打开设备面板通用界面
     */
    private void openSmartDeviceActivity(GwBean gwBean, DevBean devBean, long groupId) {
        String gwId = gwBean.getGwId();
        String devId = devBean.getDevId();
        Intent intent = new Intent(activity, SmartDeviceActivity.class);
        intent.putExtra("Title", devBean.getName());
        intent.putExtra("Refresh", false);
        intent.putExtra("Toolbar", true);
        intent.putExtra("from_pannel", true);
        intent.putExtra("gwId", gwId);
        intent.putExtra("devId", devId);
        intent.putExtra("version", devBean.getVerSw());
        intent.putExtra("supportGroup", devBean.isSupportGroup());
        intent.putExtra("productId", devBean.getProductId());
        intent.putExtra("share", BooleanUtils.isTrue(gwBean.getIsShare()));
        String uri = "file://" + PathHelper.getBasePath() + "/h5/" + devBean.getUi() + File.separator + "index.html";
        intent.putExtra("Uri", uri);

        // 传递群组的对象
        if (-1L != groupId) {
            intent.putExtra("extra_group_id", groupId);
        }

        ActivityRouter.startActivity(activity, intent, 0, false);

    }


    public void loadDeviceAndGroupList() {
        TuyaSmartDevice.getInstance().queryGwList();
        TuyaSmartDevice.getInstance().getGroupList();
        tipManager.updateTipView();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        devBean = null;
        gwBean = null;
        // Empties the JDK's ResourceBundle cache for this class loader, so later bundle lookups
        // load again.
        ResourceBundle.clearCache();
        model.onDestroy();
        mHandler.removeMessages(12345);
    }

    @Override
    public void onEventMainThread(PanelDownloadEventModel bean) {
        DeviceGroupHelper.DownloaderBean downloaderBean = bean.getDownloaderBean();

        // Despite its name, isDownloadSuccess only checks that the event's source equals 1. Events
        // from any other source are ignored entirely, so subclasses override it to accept their
        // own sources.
        if (!isDownloadSuccess(downloaderBean.getSource())) {
            return;
        }

        // Status 3 dismisses the loading dialog and shows the event's error. Status 1 reopens the
        // item with the "downloaded" flag set. Any other status leaves the loading dialog up.
        switch (bean.getStatus()) {
            case 3:
                LoadingDialogUtil.dismiss();
                ToastUtil.show(activity, bean.getError());
                break;
            case 1:
                LoadingDialogUtil.dismiss();

                int type = downloaderBean.getType();
                if (type == 1) {
                    // Type 1 reopens the device by devId and type 2 the group by groupId. If the
                    // item has since been removed, the lookup gives null and openForItem shows its
                    // removal toast.
                    openForItem(TuyaUser.getDeviceInstance().getDev(downloaderBean.getDevId()), true);
                } else if (type == 2) {
                    openForItem(TuyaUser.getDeviceInstance().getGroupBean(downloaderBean.getGroupId().longValue()),true);
                }
                break;
            default:
                break;
        }
    }

    protected boolean isDownloadSuccess(int from) {
        return 1 == from;
    }

    public void openDeviceConfig(boolean showGateWay) {
        ActivityRouter.startActivity(activity, DeviceConfigTypeActivity.class, 0, false);
    }

    @Override
    public void onEventMainThread(GwRelationUpdateEventModel bean) {
        L.d("DeviceListFragmentPresenter", "GwRelationUpdateEventModel");
        // Gateway relation and gateway update events only re-render from the model; they do not
        // query the SDK again.
        refreshDevices();
    }

    @Override
    public void onEventMainThread(GwUpdateEventModel bean) {
        L.d("DeviceListFragmentPresenter", "GwUpdateEventModel");
        refreshDevices();
    }

    private void openResolvedPanel(DeviceBean deviceBean,GroupBean groupBean,boolean panelDownloaded) {
        // The gateway is looked up with the device's own id. A null gateway ends the tap silently,
        // while a gateway with an empty device map gets a toast.
        GwWrapperBean gwWrapperBean = TuyaSmartDevice.getInstance().getGw(deviceBean.getDevId());
        if (null != gwWrapperBean) {
            if (gwWrapperBean.getDevMap().size() > 0) {
                List<DevWrapperBean> devWrapperBeanList = new ArrayList(gwWrapperBean.getDevMap().values());
                // Takes the first value of the gateway's device map as the panel device and
                // overwrites that bean's name with the gateway's name. The shared fields are set
                // before openPanelWithGw runs.
                devBean = devWrapperBeanList.get(0).getDevBean();
                devBean.setName(gwWrapperBean.getGwBean().getName());
                gwBean = gwWrapperBean.getGwBean();
                openPanelWithGw(deviceBean,groupBean,gwWrapperBean,panelDownloaded);
            } else {
                ToastUtil.show(activity, R.string.no_device_in_this_gw);
            }
        }
    }

    public void openItem(Object itemObject) {
        openForItem(itemObject,false);

    }

    public void openForItem(Object itemObject,boolean isNeedDisplayPanelDirectly) {
        // A null item means the device or group was removed, which gets a toast. Objects that are
        // neither GroupBean nor DeviceBean are ignored.
        if (null == itemObject) {
            ToastUtil.show(activity, R.string.ty_share_add_remove);
        } else if (itemObject instanceof GroupBean) {
            openGroup((GroupBean) itemObject,isNeedDisplayPanelDirectly);
        } else if (itemObject instanceof DeviceBean) {
            openResolvedPanel((DeviceBean) itemObject,null,isNeedDisplayPanelDirectly);
        }
    }

    protected abstract void openPanelWithGw(DeviceBean deviceBean,GroupBean groupBean,GwWrapperBean gwWrapperBean,boolean isNeedDisplayPanelDirectly);



    @Override
    public void onEvent(NetWorkStatusEventModel eventModel) {
        // Network events are combined with the SDK's current MQTT state, and MQTT events with the
        // current network state, so both inputs always feed the same tip logic.
        checkNetAndMqtt(eventModel.isAvailable(), TuyaSmartDevice.getInstance().isMqttConnect());
    }

    private boolean checkNetAndMqtt(boolean netWorkStatus, boolean mqttStatus) {
        // Network and MQTT both up: hide the tip and return true. Network down: show the
        // no-network tip and return false. Network up but MQTT down: leave the tip as it is and
        // return false.
        if (netWorkStatus) {
            if (mqttStatus) {
                updateNetworkTip(true, -1);
                return true;
            }
        } else {
            updateNetworkTip(false, R.string.ty_no_net_info);
        }
        return false;
    }

    @Override
    public void onEvent(MqttStatusEventModel mqttStatusEventModel) {
        checkNetAndMqtt(NetworkUtil.isNetworkAvailable(activity), mqttStatusEventModel.isAvailable());
    }

    @Override
    public void onEventMainThread(UIUpdateEventModel bean) {
        // For update type 909 the view is cast to IWhiteDeviceListFragmentView and its a method is
        // called with true. A view that does not implement that interface throws
        // ClassCastException here.
        if (bean.getTpye() == 909) {
            ((IWhiteDeviceListFragmentView)view).a(true);
        }
    }

    /**
     * groupId is final so the anonymous listener can capture it. On success the loading dialog is
     * dismissed and the click is replayed with panelDownloaded true; on failure only errorMsg is
     * shown.
     */
    protected void updateI18nAndOpen(String productId, long i18nTime, final long groupId) {
        LoadingDialogUtil.show(activity, R.string.ty_get_language_package);
        I18nUpdateModel i18nUpdateModel = new I18nUpdateModel();
        i18nUpdateModel.a(productId, i18nTime);

        i18nUpdateModel.a(new I18nUpdateModel.I18nUpdateListener() {
            @Override
            public void a() {
                LoadingDialogUtil.dismiss();
                onDeviceItemClick(gwBean, devBean, groupId, true);
            }

            @Override
            public void a(String errorCode, String errorMsg) {
                LoadingDialogUtil.dismiss();
                ToastUtil.show(activity, errorMsg);
            }
        });


    }

    @Override
    public boolean handleMessage(Message msg) {
        // 9120 pushes the model's UI list to the view. 10000 dismisses loading and shows the error
        // of the Result in msg.obj, which must be a Result. 12345 refreshes the tip view and
        // 911123 ends the loading state. Unknown codes do nothing, and every path returns false.
        switch (msg.what) {
            case 9120:
                view.updateDeviceData(model.getDeviceListForUi());
                break;
            case 10000:
                LoadingDialogUtil.dismiss();
                ToastUtil.show(activity, ((Result) msg.obj).getError());
                break;
            case 12345:
                tipManager.updateTipView();
                break;
            case 911123:
                view.loadFinish();
                break;

        }
        return false;
    }

    private void updateNetworkTip(boolean ok, int des) {
        if (ok) {
            view.hideNetWorkTipView();
        } else {
            view.showNetWorkTipView(des);
        }
    }

    private void openGroup(GroupBean temp, boolean isNeedDisplayPanelDirectly){
        // The group is fetched again from the model by id rather than using the tapped object, so
        // current membership is used. A group the model no longer knows ends the tap silently.
        GroupBean groupBean = model.getGroup(temp.getId());
        if (groupBean == null) {
            return;
        }

        List<String> gwIds = groupBean.getDevIds();

        // Both an empty or null member list and members that all resolve to no device lead to the
        // same "group has no device" dialog.
        if (null != gwIds && gwIds.size() >= 1) {
            TrackerUtil.track(activity, "home_goto_group");
            final DeviceBean onClickDev = findOnlineDevice(gwIds);
            if (onClickDev != null) {
                openResolvedPanel(onClickDev,groupBean,isNeedDisplayPanelDirectly);
            } else {
                showGroupNoDeviceDialog(groupBean, activity.getString(R.string.group_no_device));
            }
        } else {
            showGroupNoDeviceDialog(groupBean, activity.getString(R.string.group_no_device));
        }
    }

    /**
     * 找到一个在线的设备，如果没有在线设备，就取任意的一个设备
     */
    private static DeviceBean findOnlineDevice(List<String> gwIds) {
        // The first online member wins; failing that, the last member that resolves to a device is
        // returned; ids that resolve to nothing are skipped. For example, [A offline, B unknown, C
        // online] gives C, [A offline, B offline] gives B, and all unknown gives null.
        DeviceBean onClickDev = null;
        for (String gwId : gwIds) {
            DeviceBean dev = TuyaUser.getDeviceInstance().getDev(gwId);
            if (dev == null) {
                continue;
            }
            if (dev.getIsOnline()) {
                onClickDev = dev;
                break;
            } else {
                onClickDev = dev;
            }
        }
        return onClickDev;
    }

    private void confirmDismissGroup(final long groupId) {
        DialogUtil.b(activity,
                activity.getString(R.string.group_dismiss_dialog_title),
                new
                        DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button dismisses the group. On success a toast is
                        // shown and the list re-rendered; on error the SDK's message is shown.
                        // Other buttons do nothing.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                TuyaGroup.newGroupInstance(groupId).dismissGroup(new IControlCallback() {
                                    @Override
                                    public void onSuccess() {
                                        ToastUtil.show(activity, activity.getString(R.string.group_dismiss_success));
                                        refreshDevices();
                                    }

                                    @Override
                                    public void onError(String code, String error) {
                                        ToastUtil.show(activity, error);
                                    }
                                });
                                break;
                        }
                    }
                });
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    public static boolean hasOnlineDevice(List<String> gwIds) {

        boolean hasOnLine = false;
        // Stops at the first id that resolves to an online device. An empty list, or ids that
        // resolve to nothing, give false.
        for (String gwId : gwIds) {
            DeviceBean dev = TuyaUser.getDeviceInstance().getDev(gwId);
            if (dev != null && dev.getIsOnline()) {
                hasOnLine = true;
                break;
            }
        }
        return hasOnLine;
    }

    private void editGroup(long groupId) {
        GroupDeviceListActivity.startEdit(activity, groupId);
    }

    private void showGroupNoDeviceDialog(final GroupBean groupBean, String message) {
        if (groupBean == null) {
            return;
        }
        // A shared group gets an information-only dialog whose button just closes it. A group the
        // user owns gets a two-choice dialog: the positive button leads to the dismiss
        // confirmation, and any other button opens group editing.
        boolean isShareStatus = groupBean.isShare();
        if (isShareStatus) {
            DialogUtil.c(activity, message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        } else {
            DialogUtil.a(activity, null, message,
                    activity.getString(R.string.group_no_device_dismiss),
                    activity.getString(R.string.group_no_device_manage),
                    null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    confirmDismissGroup(groupBean.getId());
                                    break;
                                default:
                                    editGroup(groupBean.getId());
                                    break;
                            }
                        }
                    }).show();
        }
    }

    /**
     * On first load the background tip is only ever hidden. Later it is shown only when the view
     * asks for it and tipManager.shouldShowTip() is false. loadFinish runs in every case.
     */
    private void updateDeviceDisplay(boolean isInit) {
        List<DeviceGroupItem> deviceItems = model.getDeviceItems();
        view.updateDeviceData(deviceItems);

        if (isInit) {
            if (!view.isShowBackGroupTip(deviceItems)) {
                view.hideBackGroundTip();
            }
        } else if (view.isShowBackGroupTip(deviceItems)) {
            if (!tipManager.shouldShowTip()) {
                view.showBackGroundTip();
            } else {
                view.hideBackGroundTip();
            }
        } else {
            view.hideBackGroundTip();
        }
        view.loadFinish();
    }


    @Override
    public void onEventMainThread(DeviceListChangeEventModel deviceListChangeEventModel) {
        refreshDevices();
    }


    protected void refreshDevices() {
        // false marks this as a later refresh, so the background tip may be shown again according
        // to tipManager.
        refreshDeviceData(false);
    }

    /**
     * @param isInit 是否为首次加载
     */
    private void refreshDeviceData(boolean isInit) {
        updateDeviceDisplay(isInit);
    }

    @Override
    public void onEventMainThread(MyDeviceListUpdateModel event) {
        // Unlike the other list events, this one queries the SDK again through reloadDevices
        // instead of only re-rendering.
        reloadDevices();
    }


    @Override
    protected void onItemSelected(final Object o) {
        openItem(o);
    }

    @Override
    protected void onDpsError(String devId, String dps) {
        // Only a -2 result from the model leads to the environment warning; every other result is
        // silent.
        if (-2 == model.updateDps(devId, dps)) {
            ToastUtil.show(activity, R.string.env_wrong_tip);
        }
    }

    @Override
    protected void onGroupDpsError(final long groupId, String dps) {
        int result = model.updateGroupDps(groupId, dps);

        // -2 means the group has no devices and -3 that none are online. Both show the group
        // dialog with different text. If getGroup returns null, showGroupNoDeviceDialog does
        // nothing.
        switch (result) {
            case -2:
                GroupBean desGroup = model.getGroup(groupId);
                showGroupNoDeviceDialog(desGroup, activity.getString(R.string.group_no_device));
                break;
            case -3:
                GroupBean desGroup1 = model.getGroup(groupId);
                showGroupNoDeviceDialog(desGroup1, activity.getString(R.string.group_no_online_device));
                break;
            default:
                break;
        }
    }


    /**
     * 检查网络状态、重连 MQTT，并处理 intent 中的设备或群组跳转
     */
    public void checkIntentAndReconnect() {
        checkNetAndMqtt(NetworkUtil.isNetworkAvailable(activity), TuyaSmartDevice.getInstance().isMqttConnect());
        // MQTT is reconnected on every call, whatever the tip check found.
        MqttManager.reConnectMqtt();
        Intent intent = activity.getIntent();
        if (intent != null &&
                (intent.hasExtra("devId") || intent.hasExtra("groupId"))) {
            // The list is refreshed before the extras are handled so the device or group lookups
            // see the current model.
            refreshDevices();
            handleIntentExtras();
        }
    }

    private void handleIntentExtras() {
        Intent intent = activity.getIntent();
        if (intent != null) {
            //如果 Intent 中有设备ID则进行对应的跳转，否则进行群组的跳转
            if (intent.hasExtra("devId")) {
                openItem(TuyaUser.getDeviceInstance().getDev(intent.getStringExtra("devId")));
                intent.removeExtra("devId");
            } else if (intent.hasExtra("groupId")) {
                // The group id arrives as a string and is parsed with Long.valueOf. A missing or
                // non-numeric value throws NumberFormatException.
                openItem(TuyaUser.getDeviceInstance().getGroupBean(Long.valueOf(intent.getStringExtra("groupId")).longValue()));
                intent.removeExtra("groupId");
            }
        }
    }
}
