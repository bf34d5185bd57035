package com.tuyasmart.stencil.event.type;

/**
 * Stand-in for the SDK's "close the screens before" event.
 */
public class PageCloseEventModel {
}
