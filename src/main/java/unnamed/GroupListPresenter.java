/*
 * Presents the group list: it opens a group's panel, edits or dismisses the first selected group,
 * and opens a group named by a jump event. The event posts a message delayed by one second.
 * handleMessage then looks the group up and opens it if found. onDestroy drops any such message
 * still pending. Selected ids are expected as "group-" followed by a numeric group id.
 */
package unnamed;

import android.os.Message;

import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.device.bean.DevBean;
import com.tuya.smart.android.device.bean.GwWrapperBean;
import com.tuya.smart.android.hardware.model.IControlCallback;
import com.tuya.smart.home.base.view.IBaseDeviceListFragmentView;
import com.tuya.smart.home.group.activity.GroupDeviceListActivity;
import com.tuya.smart.home.hb.IHBTipManager;
import com.tuya.smart.home.lamp.view.IHbTipView;
import com.tuya.smart.sdk.TuyaGroup;
import com.tuya.smart.sdk.TuyaUser;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.GroupBean;
import com.tuyasmart.stencil.base.fragment.BaseFragment;
import com.tuyasmart.stencil.event.GroupDeviceJumpEvent;
import com.tuyasmart.stencil.event.type.GroupDeviceJumpEventModel;

import java.util.List;

public class GroupListPresenter extends DeviceListFragmentPresenter implements GroupDeviceJumpEvent {

    /**
     * Private code for the delayed group open, also used to cancel it in onDestroy.
     */
    private static final int MSG_GET_GROUP = 10212;

    public GroupListPresenter(BaseFragment fragment, IBaseDeviceListFragmentView view, IHbTipView hbTipView) {
        super(fragment, view);
        this.tipManager = createTipManager(hbTipView);
    }

    @Override
    protected void onInit() {

    }


    protected IHBTipManager createTipManager(IHbTipView view) {
        return HbTipManagerFactory.create(IHBTipManager.TYPE.GROUP, view);
    }

    @Override
    protected void openPanelWithGw(DeviceBean devBean, GroupBean groupBean, GwWrapperBean gwBean, boolean panelDownloaded) {
        // -1 means no group; otherwise the group's own id is used.
        long groupId = -1;
        if (groupBean != null) {
            groupId = groupBean.getId();
        }
        onDeviceItemClick(this.gwBean, this.devBean, groupId, panelDownloaded);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_GET_GROUP: {
                long groupId = (long) msg.obj;
                // Every message, this one included, still reaches super.handleMessage.
                openGroup(groupId);
                break;
            }
        }
        return super.handleMessage(msg);
    }


    @Override
    public void onEvent(GroupDeviceJumpEventModel groupDeviceJumpEventModel) {
        L.d("huohuohuo", "onEvent GroupDeviceJumpEventModel " + groupDeviceJumpEventModel.getGroupId());
        Message message = Message.obtain();
        message.obj = groupDeviceJumpEventModel.getGroupId();
        message.what = MSG_GET_GROUP;
        // msg.obj carries the group id that handleMessage casts back to long once the one-second
        // delay has passed.
        mHandler.sendMessageDelayed(message, 1000);


    }

    private void openGroup(long groupId) {
        GroupBean groupBean = TuyaUser.getDeviceInstance().getGroupBean(groupId);
        if (groupBean != null) {
            // An id with no known group opens nothing.
            openItem(groupBean);
        }
    }

    public void editGroup(List<HomeItemUiBean> selectBeans) {
        // Only the first selection is used; an empty list does nothing.
        if (selectBeans.size() != 0) {
            HomeItemUiBean selectBean = selectBeans.get(0);
            // Strips the prefix: "group-15" gives "15", parsed to 15. A non-numeric remainder
            // makes Long.parseLong throw NumberFormatException.
            String groupId = selectBean.getId().substring("group-".length());
            GroupDeviceListActivity.startEdit(context, Long.parseLong(groupId));
        }
    }

    public void dismissGroup(List<HomeItemUiBean> selectBeans) {
        if (selectBeans.size() != 0) {
            HomeItemUiBean selectBean = selectBeans.get(0);
            String groupId = selectBean.getId().substring("group-".length());
            TuyaGroup.newGroupInstance(Long.parseLong(groupId)).dismissGroup(new IControlCallback() {
                @Override
                public void onError(String errorCode, String errorMessage) {
                    ToastUtil.showToast(context, errorMessage);
                }

                @Override
                public void onSuccess() {
                    // Reloads the list after a dismissal; a failure only shows the error message
                    // as a toast.
                    refreshDevices();
                }
            });
        }
    }

    public boolean handleIntentExtras() {
        // Whether to show the tip is decided wholly by the tip manager.
        return tipManager.shouldShowTip();
    }


    @Override
    protected boolean isDownloadSuccess(int from) {
        // A download counts as done only for source 4, the same value downloadPanel passes to
        // openPanel.
        return 4 == from;
    }

    @Override
    protected void downloadPanel(DevBean devBean, long groupId) {
        DeviceGroupHelper.getInstance().openPanel(devBean, groupId, 4);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mHandler.removeMessages(MSG_GET_GROUP);
    }
}
