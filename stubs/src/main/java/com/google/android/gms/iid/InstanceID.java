package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play services' instance id: one id per app install, kept in the app's
 * preferences; a token for a sender is derived from it, and deleting the id voids its tokens.
 */
public class InstanceID {
    private final SharedPreferences prefs;

    private InstanceID(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getId() {
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 11);
            prefs.edit().putString("id", id).commit();
        }
        return id;
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        return getId() + ":" + scope + "-" + authorizedEntity;
    }

    public void deleteInstanceID() throws IOException {
        prefs.edit().remove("id").commit();
    }
}
