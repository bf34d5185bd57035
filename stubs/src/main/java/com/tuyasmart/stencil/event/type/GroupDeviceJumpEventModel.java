package com.tuyasmart.stencil.event.type;

/**
 * Stand-in for the SDK's "open this group" event.
 */
public class GroupDeviceJumpEventModel {
    private final long groupId;

    public GroupDeviceJumpEventModel(long groupId) {
        this.groupId = groupId;
    }

    public long getGroupId() { return groupId; }
}
