/*
 * Wraps one private SharedPreferences file, "preferences", behind string-only read and write calls
 * that the other helpers use. Every write commits at once, so the next read sees it. clearSession
 * removes only the login keys, leaving settings such as tracking, status, config and push token in
 * place.
 */
package com.jalberix.wiatag.util.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings and the saved unit, all stored as strings.
 */
public class Preferences {
    public static final String KEY_HOST = "KEY_HOST";
    public static final String KEY_PORT = "KEY_PORT";
    public static final String KEY_UNIT_ID = "KEY_UNIT_ID";
    public static final String KEY_PASSWORD = "KEY_PASSWORD";
    public static final String KEY_MODE = "KEY_MODE";
    public static final String KEY_ADMIN_PASSWORD = "KEY_ADMIN_PASSWORD";
    public static final String KEY_CONFIG_CRC = "KEY_CONFIG_CRC";
    public static final String KEY_CONFIG = "KEY_CONFIG";
    public static final String KEY_TRACKING_ENABLED = "KEY_TRACKING_ENABLED";
    public static final String KEY_CHAT_IS_ENABLED = "KEY_CHAT_IS_ENABLED";
    public static final String KEY_PUSH_TOKEN = "KEY_PUSH_TOKEN";
    public static final String KEY_STATUS = "KEY_STATUS";
    public static final String KEY_STATUS_ID = "KEY_STATUS_ID";

    /**
     * The keys clearSession removes; KEY_CONFIG, KEY_TRACKING_ENABLED, KEY_CHAT_IS_ENABLED,
     * KEY_PUSH_TOKEN and the status keys are not listed, so they survive it.
     */
    private static final String[] SESSION_KEYS = {KEY_HOST, KEY_PORT, KEY_UNIT_ID, KEY_PASSWORD, KEY_MODE,
            KEY_ADMIN_PASSWORD, KEY_CONFIG_CRC};

    private static SharedPreferences get(Context context) {
        // Looked up on every call; the platform caches the instance per file name, so repeated
        // lookups share one object.
        return context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    /**
     * Never null: an unset key reads as "".
     */
    public static String readString(Context context, String key) {
        // A key holding a non-string value would make getString throw ClassCastException.
        return get(context).getString(key, "");
    }

    /**
     * commit writes synchronously, so the value is stored when this returns, and the calling
     * thread waits for it.
     */
    public static void writeString(Context context, String key, String value) {
        get(context).edit().putString(key, value).commit();
    }

    /**
     * Forgets the saved unit's login.
     */
    public static void clearSession(Context context) {
        // All removals share one editor and one commit, so the login keys vanish together.
        SharedPreferences.Editor editor = get(context).edit();
        for (String key : SESSION_KEYS) {
            editor.remove(key);
        }
        editor.commit();
    }
}
