/*
 * Registers the app's broadcast receivers at runtime on a given context, each with an IntentFilter
 * listing the actions it handles. registerAll is the entry point and creates new receiver
 * instances on every call, so calling it again registers additional instances that each receive
 * the same broadcasts. The power-connection receiver is handled differently. Its single instance
 * is kept on the App object so it can be unregistered later, and it is registered only while the
 * work-while-charging preference is true.
 */
package com.jalberix.wiatag

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import com.jalberix.utils.ifNotNull
import com.jalberix.wiatag.core.connection.ConnectionReceiver
import com.jalberix.wiatag.receivers.ChatMessagesReceiver
import com.jalberix.wiatag.receivers.GarminBroadcastReceiver
import com.jalberix.wiatag.receivers.LowOkayBatteryLevelReceiver
import com.jalberix.wiatag.receivers.PowerConnectionReceiver
import com.jalberix.wiatag.receivers.ProviderChangeReceiver
import com.jalberix.wiatag.receivers.RegisterMessagesReceiver
import com.jalberix.wiatag.receivers.RemoteConfigReceiver
import com.jalberix.wiatag.receivers.ServiceErrorsReceiver
import com.jalberix.wiatag.receivers.ServiceStateManagement
import com.jalberix.wiatag.receivers.TcpCommandReceiver
import com.jalberix.wiatag.util.AppUtils
import com.jalberix.wiatag.util.preferences.Preferences

/**
 * Receivers are tied to the given context, so passing the application context keeps them
 * registered for the life of the process.
 */
fun registerAll(context: Context) {
    registerTcpCommandReceiver(context)
    registerChatMessagesReceiver(context)
    registerCheckTcpCommandsReceiver(context)
    registerRegisterMessagesReceiver(context)
    registerPowerConnectionReceiver(context)
    registerLowBatteryReceiver(context)
    registerServiceStateReceiver(context)
    registerServiceErrorsReceiver(context)
    registerRemoteConfigReceiver(context)
    registerGarminReceiver(context)
    registerProviderChangeReceiver(context)
    registerConnectionReceiver(context)


}

private fun registerTcpCommandReceiver(context: Context) {
    context.registerReceiver(TcpCommandReceiver(), IntentFilter("com.jalberix.wiatag.NEW_TCP_COMMAND"))
}

fun registerConnectionReceiver(context: Context) {
    val filter = IntentFilter()
    filter.addAction("com.jalberix.wiatag.CONNECTION")
    context.registerReceiver(ConnectionReceiver(), filter)
}

private fun registerChatMessagesReceiver(context: Context) {
    context.registerReceiver(ChatMessagesReceiver(), IntentFilter("com.jalberix.wiatag.CHAT_MESSAGE_ACTION"))
}

private fun registerRegisterMessagesReceiver(context: Context) {
    // This action, like the start and stop service actions, uses a different package prefix, so
    // senders must use exactly these strings.
    context.registerReceiver(RegisterMessagesReceiver(), IntentFilter("com.movertis.localizador.REGISTER_MESSAGES"))
}

/**
 * Both actions go to a ChatMessagesReceiver instance that is separate from the one registered for
 * chat messages.
 */
private fun registerCheckTcpCommandsReceiver(context: Context) {
    val filter = IntentFilter()
    filter.addAction("com.jalberix.wiatag.ACTION_CHECK_TCP_COMMANDS")
    filter.addAction("com.jalberix.wiatag.ACTION_SCHEDULE_NEXT_CHECK")
    context.registerReceiver(ChatMessagesReceiver(), filter)
}

/**
 * Register BR for work while charging.
 *
 * @param context that is used for access to [App] instance.
 */
fun registerPowerConnectionReceiver(context: Context?) {
    context?.apply {
        val intentFilter = IntentFilter().apply {
            addAction(Intent.ACTION_POWER_CONNECTED)
            addAction(Intent.ACTION_POWER_DISCONNECTED)
        }

        // The preference is stored as a string, and toBoolean() is true only for "true" in any
        // case, so a missing or different value leaves the receiver unregistered.
        if (Preferences.readString(context, "work_while_charging").toBoolean()) {
            val application = context.applicationContext as App

            // Reusing the stored instance lets unregisterPowerConnectionReceiver later unregister
            // exactly the object registered here.
            if (application.powerConnectionReceiver == null) {
                application.powerConnectionReceiver = PowerConnectionReceiver()
            }

            registerReceiver(application.powerConnectionReceiver, intentFilter)
        }
    }
}

/**
 * Unregister BR for work while charging.
 *
 * @param context that is used for access to [App] instance.
 */
fun unregisterPowerConnectionReceiver(context: Context?) {
    context?.apply {
        val application = context.applicationContext as App

        // Nothing happens when no instance is stored, so unregisterReceiver is only called with an
        // instance this file created.
        ifNotNull(application.powerConnectionReceiver) {
            unregisterReceiver(application.powerConnectionReceiver)

            // Clearing the field makes the next registration create a new instance.
            application.powerConnectionReceiver = null
        }
    }
}

private fun registerLowBatteryReceiver(context: Context) {
    val filter = IntentFilter().apply {
        addAction(Intent.ACTION_BATTERY_LOW)
        addAction(Intent.ACTION_BATTERY_OKAY)
    }
    context.registerReceiver(LowOkayBatteryLevelReceiver(), filter)
}

private fun registerServiceStateReceiver(context: Context) {
    val filter = IntentFilter().apply {
        addAction("com.movertis.localizador.START_SERVICE")
        addAction("com.movertis.localizador.STOP_SERVICE")
    }
    context.registerReceiver(ServiceStateManagement(), filter)
}

private fun registerServiceErrorsReceiver(context: Context) {
    val filter = IntentFilter().apply {
        addAction("com.jalberix.wiatag.BG_ERROR")
    }
    context.registerReceiver(ServiceErrorsReceiver(), filter)
}

private fun registerRemoteConfigReceiver(context: Context) {
    val filter = IntentFilter().apply {
        addAction("com.jalberix.wiatag.REMOTE_CONFIG_RECEIVE")
        addAction("com.jalberix.wiatag.ACTION_REQUEST_CONFIG_RECEIVE")
        addAction("com.jalberix.wiatag.ACTION_REMOTE_CRC_DIFFERENT")
    }
    context.registerReceiver(RemoteConfigReceiver(), filter)
}

private fun registerGarminReceiver(context: Context) {
    val filter = IntentFilter().apply {
        addAction("com.jalberix.wiatag.ACTION_GARMIN_COMMAND_RECEIVE")
    }
    context.registerReceiver(GarminBroadcastReceiver(), filter)
}

private fun registerProviderChangeReceiver(context: Context) {
    val filter = IntentFilter().apply {
        addAction(LocationManager.PROVIDERS_CHANGED_ACTION)
        // A broadcast matches only if all of its categories are in the filter, so adding DEFAULT
        // does not exclude PROVIDERS_CHANGED broadcasts that carry no category.
        addCategory(Intent.CATEGORY_DEFAULT)
    }
    context.registerReceiver(ProviderChangeReceiver(), filter)
}

/**
 * First unregisters the runtime instance, then passes false to AppUtils.setComponentEnabled for
 * the PowerConnectionReceiver class.
 */
fun disablePowerConnectionReceiver(context: Context) {
    unregisterPowerConnectionReceiver(context)
    AppUtils.setComponentEnabled(context, PowerConnectionReceiver::class.java, false)
}
