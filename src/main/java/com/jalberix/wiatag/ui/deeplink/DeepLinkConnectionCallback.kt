/*
 * Receives the outcome of the deep link's login as an EntityCallback. On success it saves the
 * connection data to Preferences, turns tracking on and passes control back to the controller. On
 * a rejected login, a timeout or a failed connection it shows a toast and finishes the activity.
 * Every path dismisses the progress dialog first, and every path stops quietly once the controller
 * has lost its activity.
 */
package com.jalberix.wiatag.ui.deeplink

import android.app.Dialog
import com.jalberix.wiatag.core.connection.EntityCallback
import com.jalberix.wiatag.core.connection.LocationSender
import com.jalberix.wiatag.core.protocol.Packet
import com.jalberix.wiatag.util.AppUtils
import com.jalberix.wiatag.util.DialogUtils
import com.jalberix.wiatag.util.preferences.Preferences
import com.movertis.localizador.R

/**
 * Handles the reply to the deep link's login: saves the unit and starts tracking, or shows why not.
 */
class DeepLinkConnectionCallback(
    private val controller: DeepLinkController,
    private val host: String,
    private val port: String,
    private val uid: String,
    private val password: String?,
    private val mode: String?,
    private val dialog: Dialog,
    val loginType: LoginType,
    private val firstStart: Boolean,
    private val adminPassword: String?,
    private val remoteControl: Boolean
) : EntityCallback() {

    override fun onResponse(packet: Packet) {
        // The dialog is closed before the activity check, so it never stays up, even when nothing
        // else can run.
        dialog.dismiss()
        val activity = controller.activity ?: return
        when (packet.result) {
            Packet.Result.Success -> {
                // Host, port, unit id and password are always overwritten, so a missing password
                // becomes "" rather than keeping an earlier unit's one. Mode and admin password
                // are written only when given, so older values of those two survive.
                Preferences.writeString(activity, Preferences.KEY_HOST, host)
                Preferences.writeString(activity, Preferences.KEY_PORT, port)
                Preferences.writeString(activity, Preferences.KEY_UNIT_ID, uid)
                Preferences.writeString(activity, Preferences.KEY_PASSWORD, password ?: "")
                if (!mode.isNullOrBlank()) Preferences.writeString(activity, Preferences.KEY_MODE, mode)
                if (adminPassword != null) Preferences.writeString(activity, Preferences.KEY_ADMIN_PASSWORD, adminPassword)
                // Tracking starts only after the unit is saved; the first-start report below also
                // reads those saved values through getConnectionInfo.
                AppUtils.setTrackingEnabled(activity, true)
                if (firstStart) {
                    LocationSender.sendFirstStart(activity.applicationContext, AppUtils.getConnectionInfo(activity))
                }
                // remoteControl picks the next step: the controller either goes on to enable
                // remote control or opens the main screen.
                if (remoteControl) controller.enableRemoteControl() else controller.openMainActivity()
            }
            // Only these two results get their own message; any other non-success result falls to
            // the generic one.
            Packet.Result.ErrorNoSuchUnit -> fail(R.string.error_no_such_unit)
            Packet.Result.ErrorIncorrectPassword -> fail(R.string.error_incorrect_password)
            else -> fail(R.string.unknown_error)
        }
    }

    override fun onTimeout() {
        dialog.dismiss()
        fail(R.string.error_connection_timeout)
    }

    // sendPacket calls onStart when the connection could not be made
    override fun onStart() {
        dialog.dismiss()
        fail(R.string.error_connection_failed)
    }

    /**
     * Common exit for all failures: nothing is saved. It does nothing if the controller is
     * detached, and otherwise ends the deep-link activity right after the toast.
     */
    private fun fail(messageRes: Int) {
        val activity = controller.activity ?: return
        DialogUtils.showMessage(activity, activity.getString(messageRes))
        DeepLinkUtils.finishActivity(activity)
    }
}
