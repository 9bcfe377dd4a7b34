/*
 * Handles Firebase Cloud Messaging callbacks. Each incoming message first broadcasts to
 * RestoreRunningServiceReceiver. If remote control or chat is enabled, it then builds an intent
 * for RemoteControlService that carries auth data, positional data and the message's "p" payload,
 * and starts it through ServiceLauncher. New tokens are saved with PushTokenStore. Both callbacks
 * first call FirebaseApp.getInstance(), which throws IllegalStateException when Firebase is not
 * initialized, and because that exception is caught, the callback then does nothing.
 */
package com.jalberix.wiatag.fcm

import android.content.ComponentName
import android.content.Intent
import com.google.gson.JsonParser
import com.google.gson.JsonElement
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.jalberix.wiatag.core.remote_control.RemoteControlService
import com.jalberix.wiatag.core.util.RestoreRunningServiceReceiver
import com.jalberix.wiatag.core.util.ServiceLauncher
import com.jalberix.wiatag.util.AppUtils
import com.jalberix.wiatag.util.PushTokenStore
import com.jalberix.wiatag.util.preferences.Preferences

class PushService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        try {
            FirebaseApp.getInstance()

            sendBroadcast(Intent(this, RestoreRunningServiceReceiver::class.java))

            if (Preferences.readString(this, "enable_remote_control").toBoolean() ||
                    Preferences.readString(this, "KEY_CHAT_IS_ENABLED").toBoolean()
            ) {
                val intent = Intent("com.jalberix.wiatag.NEW_FIREBASE_COMMAND").apply {
                    // Setting the component makes the intent explicit, so only
                    // RemoteControlService receives it, while the action marks it as a Firebase
                    // command.
                    component = ComponentName(packageName, RemoteControlService::class.java.name)
                    putExtra("key_auth_data", AppUtils.authData(this@PushService))
                    putExtra("key_positional_data", AppUtils.positionalData(this@PushService))
                }

                val data = remoteMessage.data
                if (!data.isEmpty()) {
                    // toString() turns a missing "msg" key into the text "null", which parses as a
                    // JSON null and fails the isJsonObject check below.
                    val msg = data["msg"].toString()
                    val msgElem: JsonElement = JsonParser().parse(msg)
                    if (msgElem.isJsonObject) {
                        if (msgElem.asJsonObject.has("p")) {
                            // toString() on the JsonElement keeps its JSON form, so a string value
                            // arrives with its quotes and an object arrives as serialized text.
                            val p = msgElem.asJsonObject.get("p").toString()
                            intent.putExtra("firebase_command_extra", p)
                        }
                    }
                }

                // The service is started even when no "p" payload was found, in which case the
                // command extra is absent.
                ServiceLauncher.startService(this, intent)
            }
        } catch (ignored: IllegalStateException) {
        }

    }

    override fun onNewToken(refreshedToken: String) {
        super.onNewToken(refreshedToken)
        try {
            FirebaseApp.getInstance()
            PushTokenStore.saveToken(this, refreshedToken)
        } catch (ignored: IllegalStateException) {
        }
    }
}
