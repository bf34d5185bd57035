package com.tuyasmart.stencil.event;

import com.tuyasmart.stencil.event.type.UIUpdateEventModel;

/**
 * Stand-in for the SDK's UIUpdateEvent subscriber interface.
 */
public interface UIUpdateEvent {
    void onEventMainThread(UIUpdateEventModel model);
}
