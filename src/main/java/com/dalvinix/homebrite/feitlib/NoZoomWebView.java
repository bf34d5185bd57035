/*
 * Sets up WebViewBase for in-app pages. The constructors only pass through to WebViewBase, and the
 * overridden init enables JavaScript, disables zoom and installs a WebViewClient that forwards
 * events to the onLoadedListener and shouldWebViewNavigate fields.
 */
package com.dalvinix.homebrite.feitlib;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebViewBase with JavaScript on and zoom off. Its client reports finished page loads to the
 * OnLoadedListener and passes each link to the OnShouldWebViewNavigateListener, whose true answer
 * means the link was handled and is not loaded.
 */
public class NoZoomWebView extends WebViewBase
    {
        public NoZoomWebView(Context context)
            {
                super(context);
            }

        public NoZoomWebView(Context context, AttributeSet attrs)
            {
                super(context, attrs);
            }

        public NoZoomWebView(Context context, AttributeSet attrs, int defStyle)
            {
                super(context, attrs, defStyle);
            }

        @Override
        protected void init()
            {
                getSettings().setJavaScriptEnabled(true);
                getSettings().setSupportZoom(false);
                getSettings().setBuiltInZoomControls(false);
                // A new client replaces any earlier one, so a subclass that calls super.init gets
                // these callbacks too.
                setWebViewClient(new WebViewClient()
                    {
                        @Override
                        public void onPageFinished(WebView view, String url)
                            {
                                super.onPageFinished(view, url);
                                // The listener may be null. The default handling in super runs
                                // first either way.
                                if(onLoadedListener != null)
                                    {
                                        onLoadedListener.onLoaded();
                                    }
                            }

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url)
                            {
                                // false lets the WebView load the link itself. So with no
                                // listener, or a false answer, navigation stays inside this view.
                                return shouldWebViewNavigate != null && shouldWebViewNavigate.shouldNavigate(view, url);
                            }
                    });
            }
    }
