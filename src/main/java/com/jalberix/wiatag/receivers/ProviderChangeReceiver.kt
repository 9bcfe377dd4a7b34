/*
 * Takes the state from LocationManager rather than from the intent, so each broadcast records the
 * current state. A broadcast with no change still inserts another event.
 */
package com.jalberix.wiatag.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import com.jalberix.wiatag.core.cache.LocationStore
import com.jalberix.wiatag.util.AppUtils

/** Records a location services status event: ls 1 while GPS or network location is on, else 0. */
class ProviderChangeReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Only the GPS and network providers count, e.g. GPS off with network on still gives 1.
        val enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        LocationStore.getInstance(context).insertStatusEvent(if (enabled) 1 else 0, null, null,
                AppUtils.getConnectionSettings(context).isStatusSendingEnabled)
    }
}
