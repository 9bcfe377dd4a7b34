/*
 * Ignores an intent without the text extra; otherwise the text goes to LocationSender under the
 * parameter name "garmin".
 */
package com.jalberix.wiatag.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Pair
import com.jalberix.wiatag.core.connection.EntityCallback
import com.jalberix.wiatag.core.connection.LocationSender
import com.jalberix.wiatag.util.AppUtils

/** A text from the Garmin device is sent to the server as a text-parameter event. */
class GarminBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val text = intent.getStringExtra(EXTRA_TEXT) ?: return
        // Connection info and settings are read fresh on each broadcast. The empty callback means
        // nothing here reacts to the send result.
        LocationSender.sendTextParameterEvent(context, null, Pair(PARAMETER, text),
                AppUtils.getConnectionInfo(context), AppUtils.getConnectionSettings(context),
                object : EntityCallback() {})
    }

    companion object {
        const val EXTRA_TEXT = "garmin_text_extra"
        const val PARAMETER = "garmin"
    }
}
