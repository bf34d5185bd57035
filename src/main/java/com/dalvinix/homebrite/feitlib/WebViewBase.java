/*
 * Base web view: every constructor calls the subclass's init, and the class supplies JSON parsing
 * helpers, an HTML loader and a script runner. Script text from subclasses goes to
 * executeJavascript, which uses evaluateJavascript from KitKat on and hands its string result to
 * an optional callback; older releases load a javascript: URL instead. The static JSON helpers
 * return null instead of throwing, so callers test for null. The two listener fields are only
 * stored here for subclasses to use.
 */
package com.dalvinix.homebrite.feitlib;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class WebViewBase extends WebView
{
    public static final String TAG = WebViewBase.class.getSimpleName();

    public interface OnShouldWebViewNavigateListener
    {
        public boolean shouldNavigate(WebView view, String url);
    }

    public interface OnLoadedListener
    {
        public void onLoaded();
    }

    protected OnLoadedListener onLoadedListener = null;
    protected OnShouldWebViewNavigateListener shouldWebViewNavigate = null;

    public WebViewBase(Context context)
        {
            super(context);
            this.init();
        }

    public WebViewBase(Context context, AttributeSet attrs)
        {
            super(context, attrs);
            this.init();
        }

    public WebViewBase(Context context, AttributeSet attrs, int defStyle)
        {
            super(context, attrs, defStyle);
            this.init();
        }

    /**
     * Runs inside each constructor, before the subclass's own field initializers, so a field with
     * an initializer is reset after init returns.
     */
    protected abstract void init();

    /**
     * Null, or text that is not a JSON object, gives null; the parse error is printed.
     */
    public static JSONObject fromJsonString(String jsonString)
        {
            JSONObject json = null;
            if(jsonString != null)
            {
                try
                    {
                        json = new JSONObject(jsonString);
                    }
                catch(final JSONException e)
                    {
                        e.printStackTrace();
                    }
            }
            return json;
        }

    /**
     * Parses any JSON value, then keeps it only if it is an array. Example: "[1,2]" gives a
     * two-item array, while "{}" or the text null (parsed as JSONObject.NULL) fail the cast and
     * give null; null or malformed input also gives null.
     */
    public static JSONArray fromJsonArrayString(String jsonString)
        {
            JSONArray array = null;
            Object json = null;
            if(jsonString != null)
            {
                try
                    {
                        json = new JSONTokener(jsonString).nextValue();
                    }
                catch(final JSONException e)
                    {
                        e.printStackTrace();
                    }
            }
            try
                {
                    array = (json != null) ? (JSONArray) json : null;
                }
            catch(ClassCastException ex)
                {
                    ex.printStackTrace();
                }
            return array;
        }

    public JSONObject getJson(String jsonString)
        {
            JSONObject json = fromJsonString(jsonString);
            return json;
        }

    public JSONArray getJsonArray(String jsonString)
        {
            JSONArray json = fromJsonArrayString(jsonString);
            return json;
        }

    public void setOnShouldWebViewNavigateListener(OnShouldWebViewNavigateListener shouldWebViewNavigate)
        {
            this.shouldWebViewNavigate = shouldWebViewNavigate;
        }

    public void setOnLoadListener(OnLoadedListener listner)
        {
            this.onLoadedListener = listner;
        }

    /**
     * Null input loads nothing. Example: "100% done?" is sent as "100%25 done%3f".
     */
    public void showHtml(String html)
        {
            if(html != null)
            {
                // percent-encode characters that loadData would otherwise misread
                StringBuilder buf = new StringBuilder(html.length());
                char[] chars = html.toCharArray();
                for(char c : chars)
                {
                    switch(c)
                    {
                        case '%':
                            buf.append("%25");
                            break;
                        case '?':
                            buf.append("%3f");
                            break;
                        case '#':
                            buf.append("%23");
                            break;
                        case '\'':
                            buf.append("%27");
                            break;
                        default:
                            buf.append(c);
                            break;
                    }
                }
                this.loadData((buf.toString()), "text/html", "UTF-8");
            }
        }

    public void executeJavascript(String jsStringLiteral)
        {
            this.executeJavascript(jsStringLiteral, null);
        }

    /**
     * Logs every script. Results reach callback only on the evaluateJavascript path; the loadUrl
     * path never calls it.
     */
    public void executeJavascript(final String jsStringLiteral, final ValueCallback<String> callback)
        {
            Log.i(TAG, String.format(Locale.US, "Executing javascript: %s", jsStringLiteral));
            // From KitKat on, evaluateJavascript reports the script's result as JSON text, such as
            // "null" when it returns nothing, and that text is passed to callback if one was
            // given.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                this.evaluateJavascript(jsStringLiteral, new ValueCallback()
                {
                    @Override
                    public void onReceiveValue(Object value)
                        {
                            String responseString = (String) value;
                            deliver(responseString);
                        }

                    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                    public void deliver(String value)
                        {
                            if(callback != null)
                            {
                                Log.d(TAG, String.format("Received value from javascript: %s", value));
                                callback.onReceiveValue(value);
                            }
                        }
                });
            }
            else
            {
                // Older releases run the script as a javascript: URL posted to the UI thread; the
                // script is trimmed before loading.
                this.post(new Runnable()
                {
                    @Override
                    public void run()
                        {
                            WebViewBase.this.loadUrl("javascript:" + jsStringLiteral.trim());
                        }
                });
            }
        }
}
