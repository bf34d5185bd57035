package com.dalvinix.homebrite.bll.helpers;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Patterns;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import unnamed.AppManager;
import unnamed.Logger;

/**
 * This class handles the generation of all RESTful API methods
 */
public class REST {
    /**
     * Logging Identifier
     */
    private static final String TAG = REST.class.getSimpleName();

    /**
     * The current request queue
     */
    protected RequestQueue requestQueue;

    /**
     * The running request stack
     */
    protected Network network;

    /**
     * The cached of previously called requests
     */
    protected Cache cache;

    /**
     * Does the RestManager have a queue
     */
    protected volatile boolean started;

    /**
     * Context used for data
     */
    protected Context context;

    /**
     * The singleton instance of the REST Manager
     */
    protected static REST instance;

    /**
     * Create the REST Manager
     */
    private REST(Context ctx)
    {
        // The queue is built here but not started; getRequestQueue starts it once, on first use.
        // The disk cache lives under getCacheDir and is capped at 1024*1024*10 = 10,485,760 bytes.
        // Since the singleton keeps the first ctx it is given, later contexts passed to
        // getInstance are ignored.
        this.context = ctx;
        // Instantiate the cache
        this.cache = new DiskBasedCache(context.getCacheDir(), 1024 * 1024 * 10); // 10MB cap

        // Set up the network to use HttpURLConnection as the HTTP client.
        this.network = new BasicNetwork(new HurlStack());

        //Create the Request Queue
        this.requestQueue = new RequestQueue(cache, network);

        //Has the REST Manager not been started
        this.started = false;
    }

    /**
     * Get singleton REST instance
     *
     * @param ctx Current application context
     * @return REST instance
     */
    public static synchronized REST getInstance(Context ctx)
    {
        //If no instance exists
        if (instance == null)
        {
            //Then create it
            instance = new REST(ctx);
        }

        //Return our instance
        return instance;
    }

    /**
     * Get the current request queue
     *
     * @return Reference to the current queue
     */
    public RequestQueue getRequestQueue() {
        //If the REST Manager is not running yet
        if (!started)
        {
            //Then start it
            this.requestQueue.start();

            //Set our flag
            started = true;
        }

        //Return our queue
        return this.requestQueue;
    }

    /**
     * Add the specified request to the current request queue
     *
     * @param req Request to be added
     * @param <T> Type of data to the requested
     * @return True if we can add the request, false otherwise
     */
    public synchronized <T> boolean addToQueue(Request<T> req) {
        //Add it to the queue
        this.getRequestQueue().add(req);

        //Return whether or not our queue is running
        return started;
    }

    /**
     * Stop the current Request Queue from running
     * @return True if successfully stopped, false otherwise
     */
    public synchronized boolean stopQueue()
    {
        //Pass our results back
        boolean results = (this.requestQueue != null && started);

        //If we're good to go
        if (results)
        {
            //Stop our queue; the next request starts it again
            this.requestQueue.stop();
            started = false;
        }

        //Return our results
        return results;
    }

    /**
     * Check validity of email field from login screen; follows Android
     * Validation methods
     * @param target Email to be checked
     * @return True if the target is a valid email address, false otherwise
     */
    public static final boolean isValidEmail(CharSequence target) {
        // Null or empty input is rejected before the pattern runs.
        return (!TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches());
    }

    /**
     * Parse out JSON object from the specified raw string
     * @param jsonStr String data that should contain a JSON object
     * @return JSON Object instance, null if the parsing was
     *         failed
     */
    public static JSONObject parseJson(String jsonStr) {
        JSONObject obj;

        try {
            // Malformed text is caught as JSONException and yields null, and a value that is not
            // an object also yields null. Only that exception is caught, so other exceptions
            // reach the caller.
            Object value = new JSONTokener(jsonStr).nextValue();
            obj = (value instanceof JSONObject) ? (JSONObject) value : null;
        } catch (JSONException ex) {
            Logger.warn(TAG, ex.getMessage());
            obj = null;
        }

        return obj;
    }

    /**
     * Convert form data to a JSON array of key/value pairs
     * @param formData Form data to be converted
     * @return JSON array with our form data parsed into it
     */
    public static JSONArray toJsonArray(HashMap<String,String> formData) {
        JSONArray obj;

        if (formData == null) { obj = null; }
        else {
            // Each entry becomes a two-element [key, value] array, e.g. {"a":"1"} gives
            // [["a","1"]]. Order follows HashMap iteration, not insertion. Null input gives null;
            // an empty map gives [].
            obj = new JSONArray();
            for (Map.Entry<String, String> e : formData.entrySet()) {
                JSONArray arr = new JSONArray();
                String key = e.getKey();
                arr.put(key);
                arr.put(e.getValue());

                obj.put(arr);
            }
        }

        return obj;
    }

    /**
     * Same result as parseJson; a non-object or malformed body gives null.
     */
    public static JSONObject parseJsonObject(String in) { return parseJson(in); }

    /**
     * Listener to be called when the JSON object has been fetched from a web
     * request;
     * Any listener provided to the "fetch" methods will be notified with the
     * object being created here
     */
    public interface OnJSONObjectFetchedListener {
        /**
         * This method will be called when a listener provided to a fetch request
         * has been notified of the extracted JSON object
         * @param obj The fetched object; null otherwise
         */
        void onJSONFetched(@Nullable JSONObject obj);
    }

    /**
     * Fetch a JSON object from the specified URL and notify the passed listener of when the
     * operation completes
     * @param jsonURL The URL that points to a target JSON object
     * @param listener The listener to be notified with our JSON object
     */
    public static synchronized void fetchJson(String jsonURL, final OnJSONObjectFetchedListener listener) {
        // Request a JSON object response from the provided URL.
        JsonObjectRequest jsRequest = new JsonObjectRequest
                (Request.Method.GET, jsonURL, (JSONObject) null,
                        new Response.Listener<JSONObject>() {
                            // Success and error both end in onJSONFetched; null always means
                            // failure, whether from the network or a missing context.
                            @Override
                            public void onResponse(JSONObject response) {
                                if (listener != null) {
                                    listener.onJSONFetched(response);
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (listener != null) {
                            listener.onJSONFetched(null);
                        }
                    }
                })
                {
                    /**
                     * Passing some request headers
                     * */
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        // The header map is rebuilt on every call; the double-brace form creates
                        // an anonymous HashMap subclass.
                        HashMap<String, String> headers = new HashMap<String, String>() {{
                            put("User-Agent", "Mozilla/5.0 (Linux; Android 5.1.1; Nexus 7 Build/LMY47V) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/44.0.2403.133 Safari/537.36");
                        }};

                        return headers;
                    }
                };

        // Base timeout is 2500 ms; an embed request gets 2500 + 30000 = 32500 ms. The default
        // retry count and backoff multiplier apply on top of either value.
        int timeout = 2500;
        // This is a plain substring test, so the parameter is only recognised when it follows "&",
        // and a value such as "&embed=10" also matches.
        if (jsonURL.contains("&embed=1")) {
            //Then we'll have to wait a long time
            timeout = timeout + 30000;
        }

        jsRequest.setRetryPolicy(new DefaultRetryPolicy(
                timeout,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        );

        //Get our current context
        Context ctx = AppManager.getAppContext();
        // Without an app context the request is never queued, and the listener gets null at once
        // on the calling thread.
        if (ctx != null) {
            //Enqueue the request for processing
            getInstance(ctx).addToQueue(jsRequest);
        } else {
            if (listener != null) {
                listener.onJSONFetched(null);
            }
        }
    }

    /**
     * Interface that is notified when the HTTP POST method has completed
     * its post operation; it will contain the HTTP response from the server
     */
    public interface OnHttpPostTaskCompleted {
        /**
         * Called when the HTTP post operation has completed
         * @param response The generated response from our server; this field can
         *                 be read to determine if a POST operation succeeded/failed
         *                 - If the <code>response</code> parameter is <code>null</code>, this
         *                 means that the POST operation failed or its response could not
         *                 be parsed
         */
        void onPostCompleted(@Nullable JSONObject response);
    }

    /**
     * Post the form data specified to the specified HTTP URL and invoke the given listener with the provided response
     * @param postURL URL to post The specified remote URL
     * @param params Form parameters
     * @param listener Listener to be notified with the operation has completed
     */
    public static synchronized void postForm(String postURL, final Map<String, String> params, final OnHttpPostTaskCompleted listener) {
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (listener != null) {
                    // A body that is not a JSON object reaches the listener as null, the same
                    // value used for failure.
                    JSONObject responseJSON =  parseJsonObject(response);
                    listener.onPostCompleted(responseJSON);
                    Logger.info(TAG, "POST STATUS: %s", responseJSON);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (listener != null) {
                    Logger.error(TAG, "POST FAILED");
                    // The listener is told first, so the error-body logging below cannot delay or
                    // block the callback. The body is only examined for a ServerError that carries
                    // a response.
                    listener.onPostCompleted(null);

                    //Get our response for some error checking
                    NetworkResponse response = error.networkResponse;

                    if (error instanceof ServerError && response != null) {
                        try {
                            // The charset comes from the response headers and defaults to UTF-8.
                            String res = new String(response.data,
                                    HttpHeaderParser.parseCharset(response.headers, "UTF-8"));

                            //Now, try to parse the error
                            JSONObject jsonError = new JSONObject(res);

                            //Now, log the parsed error
                            Logger.error(TAG, "ERROR JSON IS: %s", jsonError);
                        } catch (UnsupportedEncodingException ex) {
                            ex.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };

        // Volley encodes getParams() as the form-urlencoded body, so the map passed in is sent as
        // the post fields.
        StringRequest request = new StringRequest(Request.Method.POST, postURL, responseListener, errorListener) {
            @Override
            protected Map<String, String> getParams() { return params; }

            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>() {{
                    put("Content-Type", "application/x-www-form-urlencoded");
                    put("User-Agent", "Mozilla/5.0 (Linux; Android 5.1.1; Nexus 7 Build/LMY47V) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/44.0.2403.133 Safari/537.36");
                }};

                return headers;
            }
        };

        //Set our retry policy
        request.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        );

        //Get our current context
        Context ctx = AppManager.getAppContext();
        // As in fetchJson, a missing context fails immediately with a null response instead of
        // queueing.
        if (ctx != null) {
            //Enqueue the request for processing
            getInstance(ctx).addToQueue(request);
        } else {
            if (listener != null) {
                Logger.error(TAG, "CONTEXT IS NULL THIS SHOULD NEVER HAPPEN");
                listener.onPostCompleted(null);
            }
        }
    }

    /**
     * Multi-Part request wrapper that posts an HTTP entity body and
     * delivers the String response to its listener
     */
    public static class MultipartPostRequest extends Request<String> {
        protected static final String TAG = MultipartPostRequest.class.getSimpleName();

        /**
         * Local method for passing the multipart entity builder's body
         * object off to the super class for automatic processing
         */
        protected HttpEntity body;

        /**
         * Internal listener reference
         */
        protected Response.Listener<String> listener;

        /**
         * Create an empty multipart request that can be used
         * to add entity objects into the request body
         */
        protected MultipartPostRequest() {
            // URL and error listener are null here; the constructor is protected, so instances
            // come only from subclasses or this package, which supply body and listener.
            super(null, null);
        }

        @Override
        protected void deliverResponse(String response) { deliverToListener(response); }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            HashMap<String, String> headers = new HashMap<String, String>() {{
                put("User-Agent", "Mozilla/5.0 (Linux; Android 5.1.1; Nexus 7 Build/LMY47V) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/44.0.2403.133 Safari/537.36");
                // The boundary here is fixed, while getBodyContentType reports the entity's own
                // content type. Both must name the same boundary for the server to split the
                // parts.
                put("Content-Type", String.format("multipart/form-data;boundary=%s; charset=%s", "--00000918273645AFBECDDDDDD--", "UTF-8"));
                put("Connection", "Keep-Alive");
            }};

            return headers;
        }

        @Nullable
        @Override
        public byte[] getBody() throws AuthFailureError {
            byte[] response = null;

            // A null body, or a failed write, returns null, and no body bytes are sent.
            if (body != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                try {
                    body.writeTo(bos);
                    response = bos.toByteArray();
                } catch (IOException ex) {
                    VolleyLog.e(ex, "IOExcetion");
                } catch (Exception ex) {
                    VolleyLog.e(ex, TAG + " - FAIL: " + ex.getMessage());
                }
            }

            return response;
        }

        @Override
        public String getBodyContentType() {
            String contentType;

            if (body != null) {
                contentType = body.getContentType().getValue();
            } else {
                contentType = super.getBodyContentType();
            }

            return contentType;
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            Response<String> result;

            try {
                // The charset is taken from Content-Type and defaults to UTF-8. The cache headers
                // are parsed so Volley can cache the response as it does for other requests.
                String charset = HttpHeaderParser.parseCharset(response.headers, "UTF-8");
                String json = new String(response.data, charset);

                result = Response.success(json, HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                Logger.error(REST.TAG, "FAILED TO PARSE NETWORK RESPONSE: ", e);
                // Any decoding failure becomes a VolleyError wrapping the raw response and goes to
                // the error path instead of deliverResponse.
                result = Response.error(new VolleyError(response));
            } catch (Exception e) {
                Logger.error(REST.TAG, "FAILED TO PARSE NETWORK RESPONSE: ", e);
                result = Response.error(new VolleyError(response));
            }

            return result;
        }

        /**
         * Delegate a deliver response call to the current listener; this will
         * automatically forward the response to the internal listener
         *
         * @param response The response to be delivered to the listener
         */
        protected void deliverToListener(String response) {
            // The listener field must be set before a response arrives.
            this.listener.onResponse(response);
        }
    }
}
