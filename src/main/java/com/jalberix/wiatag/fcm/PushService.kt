package com.jalberix.wiatag.fcm

import android.content.ComponentName
import android.content.Intent
import com.google.a.o
import com.google.a.j
import com.google.firebase.b_2
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.jalberix.wiatag.core.remote_control.RemoteControlService
import com.jalberix.wiatag.core.util.RestoreRunningServiceReceiver
import com.jalberix.wiatag.core.util.ServiceLauncher
import com.jalberix.wiatag.util.AppUtils
import com.jalberix.wiatag.util.PushTokenStore
import com.jalberix.wiatag.util.preferences.Preferences

class PushService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        try {
            b_2.d()

            sendBroadcast(Intent(this, RestoreRunningServiceReceiver::class.java))

            if (Preferences.readString(this, "enable_remote_control")!!.toBoolean() ||
                    Preferences.readString(this, "KEY_CHAT_IS_ENABLED")!!.toBoolean()
            ) {
                val intent = Intent("com.jalberix.wiatag.NEW_FIREBASE_COMMAND").apply {
                    component = ComponentName(packageName, RemoteControlService::class.java.name)
                    putExtra("key_auth_data", AppUtils.authData(this@PushService))
                    putExtra("key_positional_data", AppUtils.positionalData(this@PushService))
                }

                val data = remoteMessage?.data
                if (data != null && !data.isEmpty()) {
                    val msg = data["msg"].toString()
                    val msgElem: j = o().a(msg)
                    if (msgElem.i()) {
                        if (msgElem.l().a("p")) {
                            val p = msgElem.l().b("p").toString()
                            intent.putExtra("firebase_command_extra", p)
                        }
                    }
                }

                ServiceLauncher.startService(this, intent)
            }
        } catch (ignored: IllegalStateException) {
        }

    }

    override fun onNewToken(refreshedToken: String?) {
        super.onNewToken(refreshedToken)
        try {
            b_2.d()
            PushTokenStore.saveToken(this, refreshedToken)
        } catch (ignored: IllegalStateException) {
        }
    }
}
