package com.dalvinix.homebrite.bll.colleagues;

import android.app.Activity;
import android.content.Context;

import java.io.File;

import unnamed.Preferences;

/**
 * The MTOne cloud account of the mesh half. A user is online while an API token is stored.
 * This holds the account state the screens read; the server calls (login, register, account
 * update, configuration upload and download, firmware list) come with the cloud account work.
 * Without a token, upload and download report failure at once.
 */
public class MTOneApiController {
    public static final String PREF_API_TOKEN = "mtoneApiToken";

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

    public static void uploadConfig(Activity activity, File dbBackup, OnConfigUploadedListener l) {
        if (!isOnline()) l.onUploaded(false);
    }

    public static void downloadConfig(Context context, OnConfigDownloadedListener l) {
        if (!isOnline()) l.onDownloaded(null, 401);
    }
}
