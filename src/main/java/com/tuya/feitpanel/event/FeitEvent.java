package com.tuya.feitpanel.event;

import unnamed.FeitEventModel;

/**
 * Subscriber of the light panels' events (FeitEventSender): the data of each FeitEventModel is
 * a switch, brightness, colour, colour-temperature or online event model.
 */
public interface FeitEvent {
    void onEventMainThread(FeitEventModel eventModel);
}
