package com.tuyasmart.stencil.event;

import com.tuyasmart.stencil.event.type.PageCloseEventModel;

/**
 * Stand-in for the SDK's PageCloseEvent subscriber interface.
 */
public interface PageCloseEvent {
    void onEvent(PageCloseEventModel model);
}
