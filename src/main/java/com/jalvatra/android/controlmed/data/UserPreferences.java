/*
 * Keeps the user's ID, a token and two condition strings in one private SharedPreferences file.
 * Every setter writes through apply, which updates the in-memory values at once and saves to disk
 * in the background. The ID and token read as null when unset, while both condition getters return
 * an empty string. isEmpty is what the screens check to choose between registering and updating.
 */
package com.jalvatra.android.controlmed.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Datos del usuario guardados en el dispositivo.
 */
public class UserPreferences {

    private static final String PREFS_NAME = "ControlMedPrefs";
    private static final String USER_ID = "USER_ID";
    private static final String TOKEN = "TOKEN";
    private static final String PADECIMIENTOS = "PADECIMIENTOS";
    private static final String OTRO_PADECIMIENTO = "OTRO_PADECIMIENTO";

    private SharedPreferences prefs;

    public UserPreferences(Context context) {
        // MODE_PRIVATE makes the file readable only by this app; every instance opens the same
        // file, so values set through one are seen by the others.
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Verdadero mientras no se ha guardado un usuario. */
    public boolean isEmpty() {
        String userId = getUserId();
        // Covers both a key that was never written and one saved as an empty string.
        return userId == null || userId.isEmpty();
    }

    public String getUserId() {
        return prefs.getString(USER_ID, null);
    }

    public void setUserId(String userId) {
        // apply does not block for the disk write, but getUserId sees the new value right after
        // this call.
        prefs.edit().putString(USER_ID, userId).apply();
    }

    public String getToken() {
        return prefs.getString(TOKEN, null);
    }

    public void setToken(String token) {
        prefs.edit().putString(TOKEN, token).apply();
    }

    public String getPadecimientos() {
        // Defaults to "" rather than null, so callers can send it without a null check.
        return prefs.getString(PADECIMIENTOS, "");
    }

    public void setPadecimientos(String padecimientos) {
        prefs.edit().putString(PADECIMIENTOS, padecimientos).apply();
    }

    public String getOtroPadecimiento() {
        return prefs.getString(OTRO_PADECIMIENTO, "");
    }

    public void setOtroPadecimiento(String otroPadecimiento) {
        prefs.edit().putString(OTRO_PADECIMIENTO, otroPadecimiento).apply();
    }
}
