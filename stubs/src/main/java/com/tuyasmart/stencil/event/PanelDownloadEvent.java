package com.tuyasmart.stencil.event;

import com.tuyasmart.stencil.event.type.PanelDownloadEventModel;

/**
 * Stand-in for the SDK's PanelDownloadEvent subscriber interface.
 */
public interface PanelDownloadEvent {
    void onEventMainThread(PanelDownloadEventModel model);
}
