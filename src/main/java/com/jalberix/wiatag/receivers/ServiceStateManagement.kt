package com.jalberix.wiatag.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.jalberix.wiatag.util.AppUtils

/**
 * START_SERVICE and STOP_SERVICE from other apps turn tracking on and off. A work time in minutes
 * on START_SERVICE goes on to the service, which stops itself when it runs out.
 */
class ServiceStateManagement : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ACTION_START -> AppUtils.setTrackingEnabled(context, true, intent.getIntExtra(EXTRA_WORK_TIME, 0))
            ACTION_STOP -> AppUtils.setTrackingEnabled(context, false)
        }
    }

    companion object {
        const val ACTION_START = "com.movertis.localizador.START_SERVICE"
        const val ACTION_STOP = "com.movertis.localizador.STOP_SERVICE"
        const val EXTRA_WORK_TIME = "service_work_time_min_extra"
    }
}
