/*
 * Shows either a URL or raw HTML in a zoomable web view, with the window progress indicator on
 * until loading finishes. After loading, an optional map of replacements is sent as a JSON array
 * to the page script replaceAllInBody. The setters store the url, data, title, replacements and
 * toolbar flag, and setupViews reads them, so they must be called before the view is created. The
 * navigation listener handles mailto, tel and other non-http links itself and lets only links
 * starting with http through.
 */
package com.dalvinix.homebrite.uil.fragments.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.dalvinix.homebrite.R;
import com.dalvinix.homebrite.bll.helpers.REST;
import com.dalvinix.homebrite.feitlib.WebViewBase;
import com.dalvinix.homebrite.feitlib.ZoomableWebView;
import com.dalvinix.homebrite.uil.activities.HbMainActivity;
import com.dalvinix.homebrite.uil.fragments.base.FragmentBase;

import java.util.HashMap;
import java.util.Locale;

public class WebViewFragment extends FragmentBase {
    public static final String ANDROID_ASSET_URI = "file:///android_asset/";
    /**
     * The %s receives the JSON array of replacements built in the load callback.
     */
    public static final String JS_REPLACE_SIGNATURE = "replaceAllInBody(%s);"; 
    
    private ZoomableWebView mWebView;
    private LinearLayout mToolbar;
    
    private String mUrl;
    private String mData;
    private String mTitle;
    private boolean mShowToolbar = false;
    private HashMap<String, String> mReplacements;
    
    public WebViewFragment() {
        
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
        setupViews(inflater, container);
        return mView;
    }
    
    private HbMainActivity getMainActivity() {
        return ((HbMainActivity)getActivity());
    }

    private void setupViews(LayoutInflater inflater, ViewGroup container)
    {
        // Progress starts here, and the load listener below is the only place that hides it again.
        getMainActivity().toggleWindowProgress(true);
        mView = inflater.inflate(R.layout.fragment_webview, container, false );
        mWebView = (ZoomableWebView)mView.findViewById(R.id.webview_zoomwebview);
        mWebView.setOnShouldWebViewNavigateListener(mWebNavListener);
        
        // Links starting with http and names not ending in .html load as given, while relative
        // .html names load from the app assets; for example help.html becomes the asset prefix
        // plus help.html. Raw data is only shown when no URL is set.
        if (mUrl != null)
            if (mUrl.startsWith("http") || mUrl.endsWith(".html") == false)
                mWebView.loadUrl(mUrl);
            else
                mWebView.loadUrl(ANDROID_ASSET_URI + mUrl);
        else if (mData != null)
            mWebView.showHtml(mData);

        mWebView.setVerticalScrollBarEnabled(true);
        
        WebSettings settings = mWebView.getSettings();
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(false); 
        mWebView.setOnLoadListener(new WebViewBase.OnLoadedListener() {
            @Override
            public void onLoaded() {
                // The window progress turned on above is hidden in the script callback when there
                // are replacements, and directly otherwise.
                if (mReplacements != null && mReplacements.size() > 0) {
                    // The replacements map is turned into a JSON array and formatted into the
                    // script call.
                    String jsEval = String.format(Locale.US, JS_REPLACE_SIGNATURE, REST.toJsonArray(mReplacements));
                    mWebView.executeJavascript(jsEval, new ValueCallback(){
                        @Override
                        public void onReceiveValue(Object value) {
                            // The script's return value is ignored; its callback only serves to
                            // hide the progress once the script has run.
                            hideProgress((String)value);
                        }
                        void hideProgress(String value) {
                            getMainActivity().hideWindowProgress();
                        }
                    });
                } else if (getMainActivity() != null) {
                    getMainActivity().hideWindowProgress();
                }
                
            }
        });
        
        if (mTitle != null)
            getActivity().getActionBar().setTitle(mTitle);

        // The toolbar is looked up only here, so setToolbarItems and clearToolbarItems need the
        // view to exist already.
        mToolbar = (LinearLayout)mView.findViewById(R.id.webview_toolbar);
        toggleToolbar(mShowToolbar);
    }
    
    /**
     * Setting only the URL leaves any earlier title and data unchanged.
     */
    public WebViewFragment setArguments(String url) {
        mUrl = url;
        return this;
    }
    
    public WebViewFragment setArguments(String url, String title) {
        mTitle = title;
        mUrl = url;
        return this;
    }
    
    public WebViewFragment setDataArguments(String data, String title) {
        mTitle = title;
        mData = data;
        return this;
    }
    
    /**
     * The replacements are applied only through the load callback, so they need a URL or data that
     * actually loads.
     */
    public WebViewFragment setArguments(String url, String title, HashMap<String,String> replacements) {
        mReplacements = replacements;
        return setArguments(url, title);
    }
    
    /**
     * The flag is stored for setupViews; call toggleToolbar to change a view that already exists.
     */
    public WebViewFragment setShowToolbar(boolean show) {
        mShowToolbar = show;
        return this;
    }
    
    public WebViewFragment setToolbarItems(View[] items) {
        for(View v : items) {
            mToolbar.addView(v);
        }
        return this;
    }
    
    public void clearToolbarItems() {
        mToolbar.removeAllViews();
    }
    
    /**
     * Does nothing before the view exists. Otherwise it shrinks the web view's layout weight to
     * 0.9 while the toolbar shows and restores it to 1.0 when the toolbar is hidden.
     */
    public void toggleToolbar(boolean show) {
        if (mToolbar != null) {
            mToolbar.setVisibility(show ? View.VISIBLE : View.GONE);
            
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mWebView.getLayoutParams();
            params.weight = show ? 0.9f : 1.0f;
            mWebView.setLayoutParams(params);
        }
    }
    
    private WebViewBase.OnShouldWebViewNavigateListener mWebNavListener =
            new WebViewBase.OnShouldWebViewNavigateListener()
    {
        @Override
        public boolean shouldNavigate(WebView webView, String url)
        {
            boolean override = false;
            
            // A mailto link opens the email composer with the default recipient, subject and body
            // from resources, not with the link's own address.
            if (url.startsWith("mailto:")) {
                String to = getString(R.string.email_def_email);
                String subj = getString(R.string.email_def_subject);
                String body = getString(R.string.email_def_body) + "\n";
                getMainActivity().sendEmail(to, subj, body, "text/plain");
                override = true;
            }
            else if (url.startsWith("tel:")) {
                override = true;
            }
            else if (url.startsWith("http")) {
                // Returns false only for links starting with http; every other scheme returns
                // true, and tel links do nothing further.
                override = false;
            }
            else {
                override = true;
            }
            return override;
        }
    };
}
