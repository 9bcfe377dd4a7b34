/*
 * Dispatches three app-specific actions by intent action and ignores any other. Chat notifications
 * share one fixed id, so a new message replaces the previous one. The check calls
 * LocationSender.sendPacket with fresh connection info and no callback. Scheduling arms one
 * one-shot alarm, and nothing in this class arms it again after the check fires.
 */
package com.jalberix.wiatag.receivers

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.support.v4.app.NotificationCompat
import com.jalberix.wiatag.core.connection.LocationSender
import com.jalberix.wiatag.util.AppUtils
import com.movertis.localizador.R

/**
 * A chat message becomes a notification; a check logs in so the server hands over pending
 * commands; a schedule sets an alarm that broadcasts the next check.
 */
class ChatMessagesReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            // A missing extra still posts the notification, just without text.
            ACTION_CHAT_MESSAGE -> showMessage(context, intent.getStringExtra(EXTRA_CHAT_MESSAGE))
            ACTION_CHECK_TCP_COMMANDS -> LocationSender.sendPacket(context, AppUtils.getConnectionInfo(context), null)
            ACTION_SCHEDULE_NEXT_CHECK -> scheduleNextCheck(context)
        }
    }

    private fun showMessage(context: Context, message: String?) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Re-creating an existing channel only updates its name and keeps the user's settings,
            // so this runs on every message.
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.main_chat_channel), NotificationManager.IMPORTANCE_DEFAULT))
        }
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(context.getString(R.string.main_chat_title))
                .setContentText(message)
                .setAutoCancel(true)
                .build()
        // The same NOTIFICATION_ID replaces any earlier chat notification instead of adding one.
        manager.notify(NOTIFICATION_ID, notification)
    }

    private fun scheduleNextCheck(context: Context) {
        // setPackage makes the broadcast explicit to this app, which manifest receivers need from
        // API 26.
        val check = Intent(ACTION_CHECK_TCP_COMMANDS).setPackage(context.packageName)
        // Request code 0 plus an equal intent yield the same PendingIntent, and set() with it
        // replaces the earlier alarm, so repeated scheduling leaves a single pending check.
        val operation = PendingIntent.getBroadcast(context, 0, check, PendingIntent.FLAG_UPDATE_CURRENT)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Elapsed realtime keeps counting while the device sleeps, and the WAKEUP type wakes it.
        // From API 19 set() is inexact, so the check can come late.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + CHECK_INTERVAL_MS, operation)
    }

    companion object {
        const val ACTION_CHAT_MESSAGE = "com.jalberix.wiatag.CHAT_MESSAGE_ACTION"
        const val ACTION_CHECK_TCP_COMMANDS = "com.jalberix.wiatag.ACTION_CHECK_TCP_COMMANDS"
        const val ACTION_SCHEDULE_NEXT_CHECK = "com.jalberix.wiatag.ACTION_SCHEDULE_NEXT_CHECK"
        const val EXTRA_CHAT_MESSAGE = "chat_message_extra"
        /**
         * 60_000 ms is one minute.
         */
        const val CHECK_INTERVAL_MS = 60_000L
        private const val CHANNEL_ID = "chat"
        private const val NOTIFICATION_ID = 1
    }
}
