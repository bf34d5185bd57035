/*
 * Drives the screen that either creates a device group from a product's devices or edits an
 * existing group. The constructor reads the intent to choose a mode and then loads the device
 * list. SDK callbacks only post messages to mHandler, and handleMessage updates the view. Saving
 * collects the checked devices from the view. It then either creates a group with the entered
 * name, or updates the group's device relations and renames the group if the name changed. mode,
 * groupId, productId, groupName and tuyaGroup are set once in loadGroupArgs and read by all later
 * steps.
 */
package unnamed;

import android.app.Activity;
import android.os.Message;
import android.text.TextUtils;

import com.tuya.smart.android.device.event.DeviceEventSender;
import com.tuya.smart.android.hardware.model.IControlCallback;
import com.tuya.smart.android.mvp.bean.Result;
import com.tuya.smart.android.mvp.presenter.BasePresenter;
import com.tuya.smart.home.group.activity.GroupDeviceListActivity;
import com.tuya.smart.home.group.view.IGroupDeviceListView;
import com.tuya.smart.sdk.TuyaGroup;
import com.tuya.smart.sdk.TuyaUser;
import com.tuya.smart.sdk.api.ICreateGroupCallback;
import com.tuya.smart.sdk.api.IGetDevicesInGroupCallback;
import com.tuya.smart.sdk.api.IGetDevsFromGroupByPidCallback;
import com.tuya.smart.sdk.api.ITuyaGroup;
import com.tuya.smart.sdk.bean.GroupBean;
import com.tuya.smart.sdk.bean.GroupDeviceBean;
import com.tuyasmart.stencil.R;
import com.tuyasmart.stencil.event.EventSender;

import java.util.ArrayList;
import java.util.List;

public class GroupDeviceListPresenter extends BasePresenter {

    private Activity activity;
    private IGroupDeviceListView view;

    /**
     * Set only in edit mode, from the "extra_group_id" extra.
     */
    private long groupId;
    private String productId; //用于创建设备组的id
    private String editingDevId; //正在编辑的设备id

    private ITuyaGroup tuyaGroup;

    private String groupName; //旧组的名称

    /**
     * Stays 0 only until the constructor calls loadGroupArgs. After that it holds one of the two
     * MODE constants.
     */
    private int mode = 0; //创建或者编辑group
    private static final int MODE_CREATE_GROUP = 1;
    private static final int MODE_EDIT_GROUP = 2;
    private static final int MSG_SHOW_DEVICES = 2;
    private static final int MSG_REQUEST_DEVICES_ERROR = 1;
    private static final int MSG_EDIT_GROUP_ERROR = 5;
    private static final int MSG_EDIT_GROUP_FINISH = 6;
    private static final int MSG_CREATE_GROUP_FINISH = 4;
    private static final int MSG_CREATE_GROUP_ERROR = 3;

    public GroupDeviceListPresenter(GroupDeviceListActivity groupDeviceListActivity, IGroupDeviceListView groupDevListView) {
        activity = groupDeviceListActivity;
        view = groupDevListView;
        // Must run before loadDevices, which branches on the mode set here.
        loadGroupArgs();
        loadDevices();
    }

    private void loadGroupArgs() {
        // -1 means no group id and selects create mode. Any other value, including 0, selects edit
        // mode.
        long intentLong = activity.getIntent().getLongExtra("extra_group_id", -1);
        if (intentLong != -1) {
            groupId = intentLong;
            mode = MODE_EDIT_GROUP;
            view.showEditGroupView();

            // The stored name lets updateExistingGroup skip the rename when the name is unchanged.
            // A missing bean leaves groupName null, which is also treated as unchanged.
            GroupBean groupBean = TuyaUser.getDeviceInstance().getGroupBean(groupId);
            if (groupBean != null) {
                groupName = groupBean.getName();
                view.setGroupName(groupBean.getName());
            }
            // Only edit mode has a group instance, and the edit-mode methods check it for null.
            tuyaGroup = TuyaGroup.newGroupInstance(groupId);

        } else {
            // In create mode, the product id decides which devices are offered and is later passed
            // to createNewGroup.
            productId = activity.getIntent().getStringExtra("extra_product_id");
            mode = MODE_CREATE_GROUP;
            view.showCreateGroupView();
        }
    }

    public void loadDevices() {
        // Pairs with loadFinish, which handleMessage calls on both the success path and the error
        // path.
        view.loadStart();
        if (mode == MODE_CREATE_GROUP) {
            loadProductDevices();
        } else {
            loadGroupDevices();
        }
    }

    public void loadProductDevices() {
        // The callbacks only post messages, so all view work happens later in handleMessage.
        TuyaGroup.getGroupInstance().getGroupDevList(productId, new IGetDevsFromGroupByPidCallback() {

            @Override
            public void onSuccess(List<GroupDeviceBean> groupDeviceBean) {
                mHandler.sendMessage(MessageFactory.getResultMessage(MSG_SHOW_DEVICES, groupDeviceBean));
            }

            @Override
            public void onError(String errorCode, String error) {
                mHandler.sendMessage(MessageFactory.getErrorMessage(MSG_REQUEST_DEVICES_ERROR, errorCode, error));
            }
        });
    }

    public void loadGroupDevices() {
        if (tuyaGroup != null) {
            tuyaGroup.getGroupDevList(new IGetDevicesInGroupCallback() {
                @Override
                public void onSuccess(List<GroupDeviceBean> bean) {
                    mHandler.sendMessage(MessageFactory.getResultMessage(MSG_SHOW_DEVICES, bean));
                }

                @Override
                public void onError(String errorCode, String errorMsg) {
                    mHandler.sendMessage(MessageFactory.getErrorMessage(MSG_REQUEST_DEVICES_ERROR, errorCode, errorMsg));
                }
            });
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // Error messages carry a Result. Its error text is shown as a toast and the loading
            // state ends.
            case MSG_REQUEST_DEVICES_ERROR: {
                ToastUtil.showToast(activity, ((Result) msg.obj).getError());
                view.loadFinish();
                break;
            }
            case MSG_SHOW_DEVICES: {
                // The Result object is cast to ArrayList, so the list given to the callback must
                // be one.
                ArrayList<GroupDeviceBean> deviceList = (ArrayList<GroupDeviceBean>) ((Result) msg.obj).getObj();
                for (GroupDeviceBean bean : deviceList) {
                    // A device whose id matches editingDevId starts checked. The comparison calls
                    // equals on the device id, so a null editingDevId matches nothing.
                    if (bean.getDeviceBean().getDevId().equals(editingDevId)) {
                        bean.setChecked(true);
                    }

                    // In create mode every offered device starts checked, so the user deselects
                    // the ones to leave out.
                    if (mode == MODE_CREATE_GROUP) {
                        bean.setChecked(true);
                    }
                }
                showDevices(deviceList);
                break;
            }
            case MSG_CREATE_GROUP_ERROR: {
                ToastUtil.showToast(activity, ((Result) msg.obj).getError());
                break;
            }
            // msg.obj holds the new group's id as a Long from createNewGroup. After this screen
            // finishes, that id is sent in the jump event for the group page.
            case MSG_CREATE_GROUP_FINISH: {

                ToastUtil.showToast(activity, activity.getString(R.string.success));
                DeviceEventSender.deviceListChanged();
                view.finishActivity();

                EventSender.closeBeforeActivity();
                EventSender.sendJumpToGroupPage((Long) msg.obj);
                break;
            }
            case MSG_EDIT_GROUP_ERROR: {
                ToastUtil.showToast(activity, ((Result) msg.obj).getError());
                break;
            }
            case MSG_EDIT_GROUP_FINISH: {

                ToastUtil.showToast(activity, activity.getString(R.string.success));
                DeviceEventSender.deviceListChanged();
                view.finishActivity();
                break;
            }

        }
        // Every message, whether handled here or not, is still passed to the base class.
        return super.handleMessage(msg);
    }

    private void showDevices(ArrayList<GroupDeviceBean> deviceList) {
        view.updateDeviceList(deviceList);
        view.loadFinish();
    }

    /**
     * Returns true for every menu id, so the event counts as consumed even when it is not
     * action_done.
     */
    public boolean onMenuItem(int menuId) {
        if (menuId == R.id.action_done) {
            saveGroup();
        }
        return true;
    }

    private void saveGroup() {
        List<String> devIds = getSelectedDevIds();
        // Nothing is submitted when no device is checked, and a toast says why.
        if (devIds == null || devIds.size() < 1) {
            ToastUtil.showToastRes(activity, R.string.group_add_no_devices_selected);
            return;
        }

        submitGroup(devIds);
    }

    private void submitGroup(List<String> devIds) {
        if (mode == MODE_CREATE_GROUP) {
            // In create mode the name is checked before the request. In edit mode it is checked
            // only after the relation update succeeds.
            String groupName = view.getGroupName();
            if (TextUtils.isEmpty(groupName)) {
                ToastUtil.showToastRes(activity, R.string.group_add_name_empty);
                return;
            }

            createGroup(view.getGroupName(), devIds);

        } else if (mode == MODE_EDIT_GROUP) {
            updateExistingGroup(devIds);
        }
    }

    private void updateExistingGroup(List<String> devIds) {
        if (tuyaGroup != null) {
            // Order: device relations first, then the name check, then an optional rename. By the
            // time the empty-name toast can appear, the relation update has already succeeded.
            tuyaGroup.updateGroupRelations(devIds, new IControlCallback() {
                @Override
                public void onError(String errorCode, String errorMsg) {
                    mHandler.sendMessage(MessageFactory.getErrorMessage(MSG_EDIT_GROUP_ERROR, errorCode, errorMsg));

                }

                @Override
                public void onSuccess() {

                    String groupName = view.getGroupName();
                    if (TextUtils.isEmpty(groupName)) {
                        ToastUtil.showToastRes(activity, R.string.group_add_name_empty);
                        return;
                    }

                    // Example: stored name "Lights" and entered "Lights" finishes at once. Entered
                    // "Hall" calls updateGroupName and finishes on success. A null or empty stored
                    // name finishes without a rename.
                    if (TextUtils.isEmpty(GroupDeviceListPresenter.this.groupName) || GroupDeviceListPresenter.this.groupName.equals(groupName)) {
                        mHandler.sendEmptyMessage(MSG_EDIT_GROUP_FINISH);
                    } else {

                        tuyaGroup.updateGroupName(view.getGroupName(), new IControlCallback() {
                            @Override
                            public void onError(String errorCode, String errorMsg) {
                                mHandler.sendMessage(MessageFactory.getErrorMessage(MSG_EDIT_GROUP_ERROR, errorCode, errorMsg));
                            }

                            @Override
                            public void onSuccess() {

                                // The new name is broadcast before the finish message is posted.
                                EventSender.groupNameEdit(view.getGroupName());
                                mHandler.sendEmptyMessage(MSG_EDIT_GROUP_FINISH);
                            }
                        });
                    }


                }
            });
        }
    }

    private void createGroup(String groupName, List<String> selectedDeviceIds) {
        // Passes the product id from the intent, the entered name and the checked ids. The new
        // group's id arrives in onSuccess.
        TuyaGroup.getGroupInstance().createNewGroup(productId, groupName, selectedDeviceIds, new ICreateGroupCallback() {
                    @Override
                    public void onSuccess(long l) {
                        mHandler.sendMessage(MessageFactory.getMessage(MSG_CREATE_GROUP_FINISH, l));
                    }


                    @Override
                    public void onError(String errorCode, String error) {
                        mHandler.sendMessage(MessageFactory.getErrorMessage(MSG_CREATE_GROUP_ERROR, errorCode, error));
                    }
                }
        );
    }

    /**
     * 获取选择的设备id
     */
    private List<String> getSelectedDevIds() {
        // Walks the view's current beans in view order and keeps the ids of checked ones only. An
        // empty result means nothing is checked.
        List<String> devIds = new ArrayList<>();
        List<GroupDeviceBean> deviceBeans = view.getDeviceList();
        for (GroupDeviceBean groupDeviceBean : deviceBeans) {
            if (groupDeviceBean.isChecked()) {
                String devId = groupDeviceBean.getDeviceBean().getDevId();
                devIds.add(devId);
            }
        }

        return devIds;
    }
}
