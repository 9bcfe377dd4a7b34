/*
 * Passes the error extra to DialogUtils.showMessage with the receiver's context and ignores
 * intents without it.
 */
package com.jalberix.wiatag.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.jalberix.wiatag.util.DialogUtils

/** Shows an error that background work (BG_ERROR) reports. */
class ServiceErrorsReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val error = intent.getStringExtra(EXTRA_ERROR) ?: return
        DialogUtils.showMessage(context, error)
    }

    companion object {
        const val EXTRA_ERROR = "error_extra"
    }
}
