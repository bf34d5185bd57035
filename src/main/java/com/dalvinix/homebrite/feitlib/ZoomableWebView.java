/*
 * Reuses NoZoomWebView's setup and page client, then enables zoom again.
 */
package com.dalvinix.homebrite.feitlib;

import android.content.Context;
import android.util.AttributeSet;

/**
 * NoZoomWebView with pinch zoom through the built-in controls.
 */
public class ZoomableWebView extends NoZoomWebView
    {
        public ZoomableWebView(Context context)
            {
                super(context);
            }

        public ZoomableWebView(Context context, AttributeSet attrs)
            {
                super(context, attrs);
            }

        public ZoomableWebView(Context context, AttributeSet attrs, int defStyle)
            {
                super(context, attrs, defStyle);
            }

        @Override
        protected void init()
            {
                // super.init runs first, so the zoom settings below overwrite its zoom-off
                // settings and not the other way round.
                super.init();
                getSettings().setSupportZoom(true);
                getSettings().setBuiltInZoomControls(true);
                // Built-in zoom gives pinch gestures. Hiding the on-screen buttons leaves pinch as
                // the only way to zoom.
                getSettings().setDisplayZoomControls(false);
            }
    }
