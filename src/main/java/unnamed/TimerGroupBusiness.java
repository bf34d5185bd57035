/*
 * Sends the cloud requests that list, add, update, toggle and remove power timers on a device
 * group. Every request needs a session, sends the group id as bizId with type device_group and
 * category category_Power, and answers through the caller's listener asynchronously. The update,
 * status and remove calls identify the timer by sending timerId in the groupId field.
 */
package unnamed;

import com.tuya.smart.android.common.utils.TyCommonUtil;
import com.tuya.smart.android.network.ApiParams;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.timer.response.DpTimerListBean;

public class TimerGroupBusiness extends Business {

    /**
     * 查询设备组上的定时开关
     */
    public void listGroupTimers(long groupId, ResultListener<DpTimerListBean> resultListener) {
        // Timers come back parsed into DpTimerListBean; no time zone is sent for listing.
        ApiParams apiParams = new ApiParams("tuya.m.timer.group.list", "2.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("bizId", groupId);
        apiParams.putPostData("type", "device_group");
        apiParams.putPostData("category", "category_Power");
        asyncRequest(apiParams, DpTimerListBean.class, resultListener);
    }

    /**
     * 添加设备组上定时开关
     */
    public void addGroupTimer(long groupId, String loops, String instruct, ResultListener<String> resultListener) {
        ApiParams apiParams = new ApiParams("tuya.m.timer.group.add", "3.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("bizId", groupId);
        apiParams.putPostData("type", "device_group");
        // Adds and updates send the device's current time zone along with loops and instruct,
        // which are passed through as given strings.
        apiParams.putPostData("timeZone", TyCommonUtil.getTimeZone());
        apiParams.putPostData("category", "category_Power");
        apiParams.putPostData("loops", loops);
        apiParams.putPostData("instruct", instruct);
        asyncRequest(apiParams, String.class, resultListener);
    }

    /**
     * 更新设备组上定时开关
     */
    public void updateGroupTimer(long groupId, String timerId, String loops, String instruct, ResultListener<String> resultListener) {
        ApiParams apiParams = new ApiParams("tuya.m.timer.group.update", "3.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("bizId", groupId);
        // timerId is sent under groupId; the group id itself is already under bizId.
        apiParams.putPostData("groupId", timerId);
        apiParams.putPostData("type", "device_group");
        apiParams.putPostData("timeZone", TyCommonUtil.getTimeZone());
        apiParams.putPostData("category", "category_Power");
        apiParams.putPostData("loops", loops);
        apiParams.putPostData("instruct", instruct);
        asyncRequest(apiParams, String.class, resultListener);
    }

    /**
     * 更新组上定时开关状态
     */
    public void updateGroupStatus(long groupId, String timerId, int status, ResultListener<String> resultListener) {
        // Version 2.0 here, while add and update use 3.0.
        ApiParams apiParams = new ApiParams("tuya.m.timer.group.status.update", "2.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("bizId", groupId);
        apiParams.putPostData("groupId", timerId);
        apiParams.putPostData("type", "device_group");
        apiParams.putPostData("category", "category_Power");
        // status is sent as the integer given, with no range check here.
        apiParams.putPostData("status", status);
        asyncRequest(apiParams, String.class, resultListener);
    }

    /**
     * 删除组上定时开关
     */
    public void removeGroupTimer(long groupId, String timerId, ResultListener<String> resultListener) {
        // Deletion needs only the group and timer ids; loops, instruct and time zone are not sent.
        ApiParams apiParams = new ApiParams("tuya.m.timer.group.remove", "2.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("bizId", groupId);
        apiParams.putPostData("groupId", timerId);
        apiParams.putPostData("type", "device_group");
        apiParams.putPostData("category", "category_Power");
        asyncRequest(apiParams, String.class, resultListener);
    }


}
