/*
 * Presenter for the home screen. It tracks the selected bottom tab, reacts to bus events for added
 * devices, chosen device types and tab changes, and schedules start-up work on mHandler. Delayed
 * messages request the newest message timestamp, may start the floating launcher service, and show
 * a card panel. onDestroy removes those pending messages and unregisters from the bus. A newer
 * timestamp is saved per user in preferences, sets the new-message flags and posts a message that
 * builds a DeviceAddNavigator menu.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;

import com.tuya.smart.android.mvp.presenter.BasePresenter;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.home.base.view.IHomeView;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.sdk.TuyaUser;
import com.tuyasmart.stencil.event.AddDeviceEvent;
import com.tuyasmart.stencil.event.DeviceTypeEvent;
import com.tuyasmart.stencil.event.EventSender;
import com.tuyasmart.stencil.event.HomePageChangeEvent;
import com.tuyasmart.stencil.event.type.AddDeviceEventModel;
import com.tuyasmart.stencil.event.type.DeviceTypeEventModel;
import com.tuyasmart.stencil.event.type.HomePageChangeEventModel;
import com.tuyasmart.stencil.launcher.FloatWindowService;
import com.tuyasmart.stencil.utils.CheckPermissionUtils;

public class HomePresenter extends BasePresenter implements AddDeviceEvent, DeviceTypeEvent, HomePageChangeEvent {

    private static final int TAB_ID_NONE = -1;
    /**
     * -1 means no tab is selected yet, so the first selectTab call always switches, and offItem
     * receives -1.
     */
    protected int currentTab = TAB_ID_NONE;
    protected IHomeView homeView;
    protected Activity activity;
    private DevInfoBusiness model;
    private CardPanel cardPanel;

    public HomePresenter(IHomeView homeView, Activity activity) {
        super(activity);
        this.homeView = homeView;
        this.activity = activity;
        // Pairs with the unregister in onDestroy. Without registration the onEvent methods receive
        // nothing.
        TuyaSdk.getEventBus().register(this);

        model = new DevInfoBusiness();
        // Delays in ms: 2000 for the stamps, 3000 for the launcher panel and 10000 for the card.
        mHandler.sendEmptyMessageDelayed(MSG_REQUEST_STAMPS, 2000);
        mHandler.sendEmptyMessageDelayed(MSG_START_LAUNCHER_PANEL_DELAY, 3000);
        mHandler.sendEmptyMessageDelayed(MSG_START_TEST_CARD, 10000);
    }

    private final static int MSG_REQUEST_STAMPS = 9876;
    /**
     * Posted only from saveStamp, never on a delay.
     */
    private final static int MSG_ADD_DVC_NAVI = 9877;
    private final static int MSG_START_LAUNCHER_PANEL_DELAY = 9878;
    private final static int MSG_START_TEST_CARD = 9879;

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_REQUEST_STAMPS:
                requestStamps();
                break;
            case MSG_ADD_DVC_NAVI:
                DeviceAddNavigator navigator = new DeviceAddNavigator();
                navigator.getMenuList();
                break;
            case MSG_START_LAUNCHER_PANEL_DELAY:
                // The service starts only when the preference flag is set and the float-window
                // permission check passes. Otherwise nothing happens and no retry is scheduled.
                if (SpUtil.getBoolean("conf_is_launcher_panel_open")) {
                    if (CheckPermissionUtils.checkFloatWindowPermission(activity)) {
                        Intent service1 = new Intent(activity, FloatWindowService.class);
                        activity.startService(service1);
                    }
                }

                break;
            case MSG_START_TEST_CARD:
                cardPanel = new CardPanel(activity);
                cardPanel.show();
                // falls through to the default handling
            default:
                return super.handleMessage(msg);
        }
        // Handled cases return true. The card case and unknown codes return whatever the base
        // handler returns.
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        model.onDestroy();
        if (cardPanel != null) {
            cardPanel.dismiss();
        }
        // Pending delayed messages are dropped before the bus registration is removed.
        mHandler.removeMessages(MSG_REQUEST_STAMPS);
        mHandler.removeMessages(MSG_START_LAUNCHER_PANEL_DELAY);
        mHandler.removeMessages(MSG_START_TEST_CARD);
        TuyaSdk.getEventBus().unregister(this);
    }


    /**
     * 请求最新的消息记录时间戳
     */
    private void requestStamps() {
        model.requestMessageStamp(new Business.ResultListener() {
            @Override
            public void onFailure(BusinessResponse businessResponse, Object stamp, String s) {
                onStampFailure(businessResponse, (Long) stamp, s);
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, Object stamp, String s) {
                onStampSuccess(businessResponse, (Long) stamp, s);
            }

            // A failed request is ignored and nothing retries it.
            public void onStampFailure(BusinessResponse businessResponse, Long aLong, String s) {

            }

            public void onStampSuccess(BusinessResponse businessResponse, Long aLong, String s) {
                // The stored format is "<uid>#<timestamp>". A value for another user, or one
                // without exactly two parts, leaves saveTime at 0. Example: stored "u1#1000" for
                // user u1 and server value 1200 saves the new stamp, while 900 changes nothing.
                String files_user_time_stamp = SpUtil.getString("message_user_time_stamp");
                Long saveTime = 0l;
                if (!TextUtils.isEmpty(files_user_time_stamp)) {
                    String[] timeInfo = files_user_time_stamp.split("#");
                    if (timeInfo.length == 2) {
                        String filesUid = timeInfo[0];
                        // A second part that is not a number makes Long.valueOf throw
                        // NumberFormatException.
                        if (TuyaUser.getUserInstance().getUser().getUid().equals(filesUid)) {
                            saveTime = Long.valueOf(timeInfo[1]);
                        }
                    }
                }

                if (aLong > saveTime) {
                    saveStamp(aLong);
                }
            }
        });
    }

    /**
     * 保存time_stamp
     */
    protected void saveStamp(Long aLong) {
        // The current uid is saved with the stamp, so another user's later comparison starts from
        // 0.
        String files_user_time_stamp = TuyaUser.getUserInstance().getUser().getUid() + "#" + aLong;
        SpUtil.putString("message_user_time_stamp", files_user_time_stamp);
        SpUtil.putBoolean("message_has_new", true);
        SpUtil.putBoolean("home_center_tab_has_new", true);
        EventSender.sendUIUpdateRequest();

        mHandler.sendEmptyMessage(MSG_ADD_DVC_NAVI);
    }

    public void selectPersonalTab() {
        selectTab(HomePageChangeEventModel.TAB_PERSONAL, true);
    }

    public void selectDevListTab() {
        selectTab(HomePageChangeEventModel.TAB_DEV_LIST, true);
    }

    public void selectMessageTab() {
        selectTab(4, true);
    }

    public int getTabFromIntent(Intent intent) {
        // The extra is a string holding the tab number. A missing or empty extra gives tab 0, and
        // text that is not a number throws NumberFormatException.
        String fid = intent.getStringExtra("TAB_FRGMENT");
        int tabId = 0;
        if (!TextUtils.isEmpty(fid)) {
            tabId = Integer.valueOf(fid);
        }
        return tabId;
    }

    /**
     * 根据给定的tabId来切换指定bottom tab
     *
     * @param tabId  tab id
     * @param resume 是否带动画切换
     */
    public void selectTab(int tabId, boolean resume) {
        // Selecting the current tab again does nothing, so the view callbacks are not repeated.
        if (tabId == currentTab)
            return;

        // Order: turn the old tab off, turn the new tab on, then record it.
        homeView.offItem(currentTab);
        homeView.onItem(tabId, resume);
        currentTab = tabId;
    }

    @Override
    public void onEvent(AddDeviceEventModel addDeviceEventModel) {
        // Only events with source "1" are handled, and all others are ignored.
        if (addDeviceEventModel.getSource().equals("1")) {
            DeviceAddNavigator addNavigator = new DeviceAddNavigator();
            addNavigator.afterAddDevice(this.activity, addDeviceEventModel.getBean().getDevId());
        }
    }

    @Override
    public void onEvent(DeviceTypeEventModel bean) {
        if (bean.getSource().equals("1")) {
            DeviceAddNavigator addNavigator = new DeviceAddNavigator();
            addNavigator.afterToCategory(this.activity, bean.getWrapper());
        }
    }

    @Override
    public void onEvent(HomePageChangeEventModel event) {
        int tab = event.getTab();
        // Only the personal and device-list tabs are handled, both with resume set to true. Any
        // other tab value is ignored.
        if (tab == HomePageChangeEventModel.TAB_PERSONAL) {
            selectPersonalTab();
        } else if (tab == HomePageChangeEventModel.TAB_DEV_LIST) {
            selectDevListTab();
        }
    }
}
