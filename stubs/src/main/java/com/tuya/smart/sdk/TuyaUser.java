/*
 * getDeviceInstance returns the CloudHome instance; getUser builds a new User each call.
 */
package com.tuya.smart.sdk;

import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.GroupBean;

import java.util.List;

/**
 * Stand-in for the cloud SDK's user entry: the home's devices and groups, and the user.
 */
public final class TuyaUser {

    public interface DeviceManager {
        DeviceBean getDev(String devId);

        GroupBean getGroupBean(long groupId);

        List<DeviceBean> getDevList();

        List<GroupBean> getGroupList();
    }

    public interface UserManager {
        User getUser();
    }

    public static class User {
        public String getUid() {
            return CloudHome.get().getUid();
        }
    }

    public static DeviceManager getDeviceInstance() {
        return CloudHome.get();
    }

    public static UserManager getUserInstance() {
        return User::new;
    }
}
