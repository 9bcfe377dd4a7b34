/*
 * Keeps the stopped_by_low_battery flag in Preferences as the string "true" or "false".
 * BATTERY_OKAY therefore turns tracking on only when BATTERY_LOW turned it off, and tracking the
 * user had already switched off stays off.
 */
package com.jalberix.wiatag.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.jalberix.wiatag.util.AppUtils
import com.jalberix.wiatag.util.preferences.Preferences

/** A low battery stops tracking; once the battery is okay, tracking starts again if that stopped it. */
class LowOkayBatteryLevelReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_BATTERY_LOW -> if (AppUtils.isTrackingEnabled(context)) {
                AppUtils.setTrackingEnabled(context, false)
                Preferences.writeString(context, STOPPED_BY_LOW_BATTERY, "true")
            }
            // Kotlin's toBoolean is true only for "true" in any case, so an empty or unset value
            // counts as false.
            Intent.ACTION_BATTERY_OKAY -> if (Preferences.readString(context, STOPPED_BY_LOW_BATTERY).toBoolean()) {
                // The flag is cleared first, so a second BATTERY_OKAY changes nothing.
                Preferences.writeString(context, STOPPED_BY_LOW_BATTERY, "false")
                AppUtils.setTrackingEnabled(context, true)
            }
        }
    }

    companion object {
        const val STOPPED_BY_LOW_BATTERY = "stopped_by_low_battery"
    }
}
