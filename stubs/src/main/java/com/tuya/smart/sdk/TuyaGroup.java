/*
 * Hands group commands and queries to the shared in-memory CloudHome, where membership and data
 * points change at once, while the SDK would send a request to the cloud.
 */
package com.tuya.smart.sdk;

import com.tuya.smart.android.hardware.model.IControlCallback;
import com.tuya.smart.sdk.api.ICreateGroupCallback;
import com.tuya.smart.sdk.api.IGetDevicesInGroupCallback;
import com.tuya.smart.sdk.api.IGetDevsFromGroupByPidCallback;
import com.tuya.smart.sdk.api.IGroupListener;
import com.tuya.smart.sdk.api.ITuyaGroup;
import com.tuya.smart.sdk.bean.GroupBean;
import com.tuya.smart.sdk.bean.GroupDeviceBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the cloud SDK's group entry: creating groups of one product's lights, and a handle
 * on one group of the home (CloudHome).
 */
public class TuyaGroup {
    private static final TuyaGroup instance = new TuyaGroup();

    public static TuyaGroup getGroupInstance() {
        return instance;
    }

    public static ITuyaGroup newGroupInstance(long groupId) {
        return new Group(groupId);
    }

    public void getGroupDevList(String productId, final IGetDevsFromGroupByPidCallback cb) {
        final ArrayList<GroupDeviceBean> list = CloudHome.get().groupDevices(productId, -1);
        CloudHome.get().ok(new Answer() {
            @Override
            public void onSuccess() {
                cb.onSuccess(list);
            }
        });
    }

    public void createNewGroup(String productId, String name, List<String> devIds, final ICreateGroupCallback cb) {
        final long id = CloudHome.get().createGroup(productId, name, devIds);
        CloudHome.get().ok(new Answer() {
            @Override
            public void onSuccess() {
                cb.onSuccess(id);
            }
        });
    }

    /**
     * onError is empty, so createNewGroup and the product-wide getGroupDevList never report an
     * error.
     */
    private abstract static class Answer implements IControlCallback {
        @Override
        public void onError(String code, String error) {
        }
    }

    private static class Group implements ITuyaGroup {
        private final long groupId;
        private IGroupListener listener;

        Group(long groupId) {
            this.groupId = groupId;
        }

        @Override
        public void registerGroupListener(IGroupListener l) {
            unRegisterGroupListener();
            listener = l;
            CloudHome.get().addGroupListener(groupId, l);
        }

        @Override
        public void unRegisterGroupListener() {
            if (listener != null) {
                CloudHome.get().removeGroupListener(groupId, listener);
                listener = null;
            }
        }

        @Override
        public void publishDps(String dps, IControlCallback cb) {
            CloudHome.get().publishGroup(groupId, dps, cb);
        }

        @Override
        public void dismissGroup(IControlCallback cb) {
            CloudHome.get().dismissGroup(groupId, cb);
        }

        @Override
        public void getGroupDevList(final IGetDevicesInGroupCallback cb) {
            GroupBean g = CloudHome.get().getGroupBean(groupId);
            if (g == null) {
                CloudHome.get().fail(new Answer() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(String code, String error) {
                        cb.onError(code, error);
                    }
                }, "GROUP_NOT_FOUND", "The group was dismissed");
                return;
            }
            final List<GroupDeviceBean> list = CloudHome.get().groupDevices(g.getProductId(), groupId);
            CloudHome.get().ok(new Answer() {
                @Override
                public void onSuccess() {
                    cb.onSuccess(list);
                }
            });
        }

        @Override
        public void updateGroupRelations(List<String> devIds, IControlCallback cb) {
            CloudHome.get().updateGroup(groupId, null, devIds, cb);
        }

        @Override
        public void updateGroupName(String name, IControlCallback cb) {
            CloudHome.get().updateGroup(groupId, name, null, cb);
        }

        @Override
        public void onDestroy() {
            unRegisterGroupListener();
        }
    }
}
