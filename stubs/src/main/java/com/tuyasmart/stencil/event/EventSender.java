package com.tuyasmart.stencil.event;

import com.tuya.smart.android.base.event.BaseEventSender;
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

    /** A group was renamed: the lists showing its name refresh. */
    public static void groupNameEdit(String name) {
        sendUIUpdateRequest();
    }
}
