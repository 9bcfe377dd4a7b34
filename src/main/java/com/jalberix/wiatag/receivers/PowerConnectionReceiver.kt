package com.jalberix.wiatag.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.jalberix.wiatag.util.AppUtils

/** Work while charging: tracking runs while the device is connected to power. */
class PowerConnectionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_POWER_CONNECTED -> AppUtils.setTrackingEnabled(context, true)
            Intent.ACTION_POWER_DISCONNECTED -> AppUtils.setTrackingEnabled(context, false)
        }
    }
}
