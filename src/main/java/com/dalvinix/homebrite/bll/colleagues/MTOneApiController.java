/*
 * Static calls to the account server: each form request goes through post, which builds the
 * address with url and logs refusals, and then a per-call listener reads "success", "message" or
 * "api_token", updates Preferences and calls back. The stored token is the shared state.
 * loginListener writes it, isOnline tests it, and updateAccount, the firmware fetch and the config
 * transfers send it. uploadConfig and downloadConfig skip post and queue their own Volley requests
 * on REST's queue: a multipart POST and a raw byte GET. Both answer at once, without a request,
 * when no token is stored.
 */
package com.dalvinix.homebrite.bll.colleagues;

import android.content.Context;
import android.support.annotation.Nullable;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dalvinix.homebrite.R;
import com.dalvinix.homebrite.bll.helpers.FILES;
import com.dalvinix.homebrite.bll.helpers.REST;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import unnamed.AppManager;
import unnamed.Logger;
import unnamed.Preferences;

/**
 * The MTOne cloud account of the mesh half: log in, register, reset and update the account, back up
 * and restore the configuration (the database file) and fetch the firmware update list. A user is
 * online while an API token is stored. The server's base URL is the preference mtoneApiUrl, by default
 * the string resource mtone_api_url.
 * Form posts answer a JSON object with "success", and "api_token" or "message".
 */
public class MTOneApiController {
    private static final String TAG = MTOneApiController.class.getSimpleName();

    /**
     * Preference key of the token. Its presence alone is what isOnline reads as logged in, and
     * clearApiToken and logout remove it.
     */
    public static final String PREF_API_TOKEN = "mtoneApiToken";

    public interface OnApiLoginListener {
        void onLogin(@Nullable String apiToken);
    }

    public interface OnPasswordResetListener {
        void onResult(boolean success, @Nullable String errorMessage);
    }

    public interface OnAccountUpdatedListener {
        void onResult(boolean success, @Nullable String errorMessage);
    }

    public interface OnConfigUploadedListener {
        void onUploaded(boolean success);
    }

    public interface OnConfigDownloadedListener {
        void onDownloaded(File databaseFile, int statusCode);
    }

    public static boolean isOnline() {
        return Preferences.getString(PREF_API_TOKEN, null) != null;
    }

    public static void clearApiToken() {
        Preferences.remove(PREF_API_TOKEN);
    }

    /** Forgets the token and the stored credentials. */
    public static void logout() {
        clearApiToken();
        Preferences.remove("mtoneUsername");
        Preferences.remove("mtonePassword");
    }

    private static String url(String path) {
        // The preference overrides the resource default. No separator is added before path, so any
        // slash between the two has to come from the base URL.
        return Preferences.getString("mtoneApiUrl", AppManager.getAppContext().getString(R.string.mtone_api_url)) + path;
    }

    private static String token() {
        return Preferences.getString(PREF_API_TOKEN, null);
    }

    /** Posts the form and hands on the answer's message (null on success or no answer). */
    private static void post(String path, HashMap<String, String> form, final REST.OnHttpPostTaskCompleted listener) {
        REST.postForm(url(path), form, new REST.OnHttpPostTaskCompleted() {
            @Override
            public void onPostCompleted(@Nullable JSONObject response) {
                // A null response is passed on without a log entry. Only an explicit refusal is
                // logged, and the caller's listener is called in both cases.
                if (response != null && !response.optBoolean("success")) {
                    Logger.warn(TAG, "MTOne refused: %s", response.optString("message"));
                }
                listener.onPostCompleted(response);
            }
        });
    }

    private static String message(JSONObject response) {
        // For example, {"success":true} gives null, and {"success":false,"message":"x"} gives "x".
        // A refusal with no message also gives null, through the null fallback; a missing
        // "success" counts as a refusal.
        return response == null || response.optBoolean("success") ? null : response.optString("message", null);
    }

    /** Logs in; on success keeps the token and the credentials (the account page logs in again with them). */
    public static void login(final String email, final String password, final OnApiLoginListener listener) {
        HashMap<String, String> form = new HashMap<>();
        form.put("email", email);
        form.put("password", password);
        // Login and registration share loginListener, so both store the same three preferences on
        // success.
        post("account/login", form, loginListener(email, password, listener));
    }

    /** Registers; the new account is logged in at once. */
    public static void createAccount(String email, String password, String passwordConfirm, OnApiLoginListener listener) {
        HashMap<String, String> form = new HashMap<>();
        form.put("email", email);
        form.put("password", password);
        form.put("password_confirm", passwordConfirm);
        post("account/register", form, loginListener(email, password, listener));
    }

    private static REST.OnHttpPostTaskCompleted loginListener(final String email, final String password,
                                                              final OnApiLoginListener listener) {
        return new REST.OnHttpPostTaskCompleted() {
            @Override
            public void onPostCompleted(@Nullable JSONObject response) {
                // The token alone decides success. With no response, or no api_token in it, the
                // callback gets null and nothing stored is touched, so an earlier token survives a
                // failed login.
                String apiToken = response == null ? null : response.optString("api_token", null);
                if (apiToken != null) {
                    Preferences.putString(PREF_API_TOKEN, apiToken);
                    Preferences.putString("mtoneUsername", email);
                    Preferences.putString("mtonePassword", password);
                }
                listener.onLogin(apiToken);
            }
        };
    }

    /** Asks the server to mail a new password. */
    public static void resetPassword(String email, final OnPasswordResetListener listener) {
        HashMap<String, String> form = new HashMap<>();
        form.put("email", email);
        post("account/reset_password", form, new REST.OnHttpPostTaskCompleted() {
            @Override
            public void onPostCompleted(@Nullable JSONObject response) {
                // success needs a response with success true. message is null on success, so
                // errorMessage is set only on a refusal that carries a message.
                listener.onResult(response != null && response.optBoolean("success"), message(response));
            }
        });
    }

    /** Changes the email and/or the password (null: unchanged); on success the stored credentials follow. */
    public static void updateAccount(final String email, final String password, String passwordConfirm,
                                     final OnAccountUpdatedListener listener) {
        HashMap<String, String> form = new HashMap<>();
        // The account is identified by the stored token, read from Preferences at call time, not
        // by the credentials.
        form.put("api_token", String.valueOf(token()));
        if (email != null) {
            form.put("email", email);
        }
        // password_confirm is sent only with a new password. When password is null both fields are
        // left out and the server is not asked to change it.
        if (password != null) {
            form.put("password", password);
            form.put("password_confirm", passwordConfirm);
        }
        post("account/update", form, new REST.OnHttpPostTaskCompleted() {
            @Override
            public void onPostCompleted(@Nullable JSONObject response) {
                boolean success = response != null && response.optBoolean("success");
                // Each stored credential is updated only if its field was sent and the server
                // confirmed, so the stored pair keeps matching the account.
                if (success && email != null) {
                    Preferences.putString("mtoneUsername", email);
                }
                if (success && password != null) {
                    Preferences.putString("mtonePassword", password);
                }
                listener.onResult(success, message(response));
            }
        });
    }

    /** Fetches the firmware update list ({"response":{"data":[{"updates":[...]}]}}). */
    public static void fetchFirmwareUpdate(REST.OnJSONObjectFetchedListener listener) {
        // The token travels in the query string of a GET, and REST.fetchJson hands the parsed
        // object to the listener.
        REST.fetchJson(url("firmware?api_token=" + token()), listener);
    }

    /** Uploads the database backup as the account's stored configuration (multipart POST). */
    public static void uploadConfig(Context context, final File dbBackup, final OnConfigUploadedListener uploadedListener) {
        // With no token the upload is answered false at once and no request is queued.
        if (!isOnline()) {
            uploadedListener.onUploaded(false);
            return;
        }
        // Anonymous subclass whose instance initializer fills MultipartPostRequest's body and
        // listener fields while it is constructed, before it is queued.
        REST.MultipartPostRequest request = new REST.MultipartPostRequest() {
            {
                // the boundary REST's MultipartPostRequest names in its Content-Type header
                body = MultipartEntityBuilder.create().setBoundary("--00000918273645AFBECDDDDDD--")
                        .addTextBody("api_token", token())
                        .addBinaryBody("config", dbBackup, ContentType.APPLICATION_OCTET_STREAM, dbBackup.getName())
                        .build();
                // The server's text answer goes through REST.parseJson. A null result reports
                // false, just as a refusal does.
                listener = new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject json = REST.parseJson(response);
                        uploadedListener.onUploaded(json != null && json.optBoolean("success"));
                    }
                };
            }

            // The target URL and the method are fixed by these overrides rather than passed to a
            // constructor.
            @Override
            public String getUrl() { return url("config"); }

            @Override
            public int getMethod() { return Method.POST; }

            // Network and HTTP errors also end in onUploaded(false), so failed requests reach the
            // caller too.
            @Override
            public void deliverError(VolleyError error) { uploadedListener.onUploaded(false); }
        };
        request.setShouldCache(false);
        REST.getInstance(context).addToQueue(request);
    }

    /** Downloads the account's stored configuration to a file; 404 means none is stored (expired). */
    public static void downloadConfig(final Context context, final OnConfigDownloadedListener listener) {
        if (!isOnline()) {
            // 401, HTTP's Unauthorized, is reported here for the logged-out case without any
            // request being made.
            listener.onDownloaded(null, 401);
            return;
        }
        Request<byte[]> request = new Request<byte[]>(Request.Method.GET, url("config?api_token=" + token()),
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // 0 means the error carried no HTTP response, for example no connection or
                        // a timeout. Otherwise the server's status is passed on, such as 404 when
                        // nothing is stored.
                        listener.onDownloaded(null, error.networkResponse == null ? 0 : error.networkResponse.statusCode);
                    }
                }) {
            @Override
            protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
                // The raw body bytes are the result, and the null cache entry keeps nothing in
                // Volley's cache.
                return Response.success(response.data, null);
            }

            @Override
            protected void deliverResponse(byte[] data) {
                // Every download writes the same file in the app's cache directory, so a later
                // download replaces the earlier one.
                File file = new File(context.getCacheDir(), "mtone_config.sqlite");
                try {
                    FILES.copyStream(new ByteArrayInputStream(data), new FileOutputStream(file));
                } catch (IOException ex) {
                    Logger.error(TAG, "Failed to save the configuration", ex);
                    // On a write failure the listener still receives 200, but with a null file, so
                    // callers have to check the file and not only the status.
                    file = null;
                }
                listener.onDownloaded(file, 200);
            }
        };
        // With caching off, a restore fetches the currently stored configuration rather than an
        // earlier cached answer.
        request.setShouldCache(false);
        REST.getInstance(context).addToQueue(request);
    }
}
