/*
 * Builds a new intent with the incoming action and command extra, adds auth and positional data
 * from AppUtils, and starts RemoteControlService through ServiceLauncher.
 */
package com.jalberix.wiatag.receivers

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.jalberix.wiatag.core.remote_control.RemoteControlService
import com.jalberix.wiatag.core.util.ServiceLauncher
import com.jalberix.wiatag.util.AppUtils

/** Hands a command the server sent over TCP to the remote control service, as PushService does. */
class TcpCommandReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val serviceIntent = Intent(intent.action).apply {
            // The explicit component keeps the intent inside this package, while the copied action
            // lets the service tell commands apart.
            component = ComponentName(context.packageName, RemoteControlService::class.java.name)
            // A missing command is passed on as null, and the key must match on both sides.
            putExtra("server_tcp_command_extra", intent.getStringExtra("server_tcp_command_extra"))
            putExtra("key_auth_data", AppUtils.authData(context))
            putExtra("key_positional_data", AppUtils.positionalData(context))
        }
        ServiceLauncher.startService(context, serviceIntent)
    }
}
