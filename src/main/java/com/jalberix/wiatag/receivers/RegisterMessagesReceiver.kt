/*
 * Ignores an intent without the text extra. Otherwise it sends the text with connection info and
 * settings read at receive time.
 */
package com.jalberix.wiatag.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.jalberix.wiatag.core.connection.EntityCallback
import com.jalberix.wiatag.core.connection.LocationSender
import com.jalberix.wiatag.util.AppUtils

/** Another app's text (REGISTER_MESSAGES) is sent to the server as a text event. */
class RegisterMessagesReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val text = intent.getStringExtra(EXTRA_TEXT) ?: return
        // The empty callback means the send result is not acted on here.
        LocationSender.sendTextEvent(context, AppUtils.getConnectionInfo(context),
                AppUtils.getConnectionSettings(context), text, object : EntityCallback() {})
    }

    companion object {
        const val EXTRA_TEXT = "register_message_extra"
    }
}
