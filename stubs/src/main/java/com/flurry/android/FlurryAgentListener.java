package com.flurry.android;

/**
 * Stand-in for Flurry Analytics' FlurryAgentListener (the SDK is not served by any registry):
 * told when the agent has started an analytics session.
 */
public interface FlurryAgentListener {
    void onSessionStarted();
}
