package com.tuyasmart.stencil.event;

import com.tuyasmart.stencil.event.type.HomePageChangeEventModel;

/**
 * Stand-in for the SDK's HomePageChangeEvent subscriber interface.
 */
public interface HomePageChangeEvent {
    void onEvent(HomePageChangeEventModel model);
}
