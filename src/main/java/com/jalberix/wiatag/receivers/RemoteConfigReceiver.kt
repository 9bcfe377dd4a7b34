package com.jalberix.wiatag.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.jalberix.wiatag.core.connection.LocationSender
import com.jalberix.wiatag.util.AppUtils
import com.jalberix.wiatag.util.preferences.Preferences
import org.json.JSONObject
import java.util.zip.CRC32

/**
 * A config from the server is applied to the settings and kept with its CRC32, which the server
 * compares on login. When the server asks for the config, or its CRC differs, the current one is
 * uploaded.
 */
class RemoteConfigReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ACTION_RECEIVE -> intent.getStringExtra(EXTRA_CONFIG)?.let { applyConfig(context, it) }
            ACTION_REQUEST, ACTION_CRC_DIFFERENT -> LocationSender.sendConfigFile(
                    Preferences.readString(context, Preferences.KEY_CONFIG), context,
                    AppUtils.getConnectionInfo(context), null)
        }
    }

    private fun applyConfig(context: Context, config: String) {
        val json = JSONObject(config)
        for (key in json.keys()) {
            Preferences.writeString(context, key, json.get(key).toString())
        }
        val crc = CRC32()
        crc.update(config.toByteArray(Charsets.UTF_8))
        Preferences.writeString(context, Preferences.KEY_CONFIG, config)
        Preferences.writeString(context, Preferences.KEY_CONFIG_CRC, crc.value.toString())
    }

    companion object {
        const val ACTION_RECEIVE = "com.jalberix.wiatag.REMOTE_CONFIG_RECEIVE"
        const val ACTION_REQUEST = "com.jalberix.wiatag.ACTION_REQUEST_CONFIG_RECEIVE"
        const val ACTION_CRC_DIFFERENT = "com.jalberix.wiatag.ACTION_REMOTE_CRC_DIFFERENT"
        const val EXTRA_CONFIG = "config_extra"
    }
}
