/*
 * Builds the custom work mode from Preferences: its display name, and an int array laid over a
 * base mode key by key. Nothing is written here; values are only read.
 */
package com.jalberix.wiatag.util;

import android.content.Context;

import com.jalberix.wiatag.util.preferences.Preferences;

/**
 * The custom work mode, used instead of the saved one while "custom_mode_enabled" is "true".
 * Its values are Preferences strings, each a decimal int; an unset one keeps the value of the
 * mode it is based on (see LocationTrackingService):
 * "custom_service_mode", "custom_mode_timeout" (s), "custom_connect_mode",
 * "custom_connect_mode_timeout" (s), "custom_location_source", "custom_motion_detectors",
 * "custom_motion_timeout" (s). Its name is "custom_mode_name", "custom" when unset.
 */
public class ModeUtils {
    /**
     * Key order defines the result: slot i of getCustomModeValues comes from key i, so reordering
     * this list changes what each slot means.
     */
    private static final String[] CUSTOM_KEYS = {"custom_service_mode", "custom_mode_timeout",
            "custom_connect_mode", "custom_connect_mode_timeout", "custom_location_source",
            "custom_motion_detectors", "custom_motion_timeout"};

    public static String getCustomMode(Context context) {
        String name = Preferences.readString(context, "custom_mode_name");
        return name.isEmpty() ? "custom" : name;
    }

    /**
     * The custom values in the order of CUSTOM_KEYS, each unset one taken from base.
     */
    public static int[] getCustomModeValues(Context context, int[] base) {
        // Works on a copy, leaving the caller's array unchanged; base needs at least seven slots,
        // or the loop throws ArrayIndexOutOfBoundsException.
        int[] values = base.clone();
        for (int i = 0; i < CUSTOM_KEYS.length; i++) {
            String value = Preferences.readString(context, CUSTOM_KEYS[i]);
            if (!value.isEmpty()) {
                // Example: base {1, 60, 0, 30, 2, 0, 10} with only "custom_mode_timeout" set to
                // "120" gives {1, 120, 0, 30, 2, 0, 10}. Non-numeric text throws
                // NumberFormatException.
                values[i] = Integer.parseInt(value);
            }
        }
        return values;
    }
}
