package com.tuyasmart.stencil.event;

import com.tuya.smart.android.base.event.BaseEventSender;
import com.tuya.smart.android.device.bean.AlarmTimerBean;
import com.tuyasmart.stencil.event.type.AlarmTimerEventModel;
import com.tuyasmart.stencil.event.type.GroupDeviceJumpEventModel;
import com.tuyasmart.stencil.event.type.PageCloseEventModel;
import com.tuyasmart.stencil.event.type.UIUpdateEventModel;

/**
 * Stand-in for the SDK's UI event poster.
 */
public class EventSender extends BaseEventSender {
    public static void sendUIUpdateRequest() {
        send(new UIUpdateEventModel(UIUpdateEventModel.TYPE_UPDATE_REQUEST));
    }

    public static void closeBeforeActivity() {
        send(new PageCloseEventModel());
    }

    public static void sendJumpToGroupPage(long groupId) {
        send(new GroupDeviceJumpEventModel(groupId));
    }

    public static void addTimer(AlarmTimerBean bean) {
        send(new AlarmTimerEventModel(AlarmTimerEventModel.ADD, bean));
    }

    public static void modifyTimer(AlarmTimerBean bean) {
        send(new AlarmTimerEventModel(AlarmTimerEventModel.MODIFY, bean));
    }

    public static void deleteTimer(AlarmTimerBean bean) {
        send(new AlarmTimerEventModel(AlarmTimerEventModel.DELETE, bean));
    }

    /** A group was renamed: the lists showing its name refresh. */
    public static void groupNameEdit(String name) {
        sendUIUpdateRequest();
    }
}
