/*
 * Saves and reads the push token under a single Preferences key; a token never saved reads back as
 * "", not null.
 */
package com.jalberix.wiatag.util;

import android.content.Context;

import com.jalberix.wiatag.util.preferences.Preferences;

/**
 * The push token, sent with the remote-control state.
 */
public class PushTokenStore {

    public static void saveToken(Context context, String token) {
        Preferences.writeString(context, Preferences.KEY_PUSH_TOKEN, token);
    }

    public static String getToken(Context context) {
        return Preferences.readString(context, Preferences.KEY_PUSH_TOKEN);
    }
}
