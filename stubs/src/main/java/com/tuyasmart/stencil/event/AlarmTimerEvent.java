package com.tuyasmart.stencil.event;

import com.tuyasmart.stencil.event.type.AlarmTimerEventModel;

/**
 * Stand-in for the SDK's "a timer was added, changed or deleted" event.
 */
public interface AlarmTimerEvent {
    void onEvent(AlarmTimerEventModel model);
}
