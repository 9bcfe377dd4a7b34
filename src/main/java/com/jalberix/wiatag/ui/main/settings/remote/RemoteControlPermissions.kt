/*
 * Lists both fine and coarse location as the runtime permissions remote commands need, building a
 * new array on each call.
 */
package com.jalberix.wiatag.ui.main.settings.remote

import android.Manifest

/**
 * What remote commands need: locating the device.
 */
object RemoteControlPermissions {

    @JvmStatic
    fun getRequiredPermissions(): Array<String> =
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
}
