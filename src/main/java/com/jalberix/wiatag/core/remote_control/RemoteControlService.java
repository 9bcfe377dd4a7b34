/*
 * Runs remote-control work as a foreground service and stops itself when all of that work is done.
 * Each start counts one unit of work in pendingWork. A command is either carried out at once, such
 * as turning tracking on or off or broadcasting to the app's own receivers, or, for locate,
 * finished when LocationSender answers. A start without a command sends a packet through
 * LocationSender and finishes on its callbacks. finishWork undoes the count and calls stopSelf
 * when it reaches zero.
 */
package com.jalberix.wiatag.core.remote_control;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.google.gson.JsonParser;
import com.jalberix.wiatag.core.connection.ConnectionInfo;
import com.jalberix.wiatag.core.connection.EntityCallback;
import com.jalberix.wiatag.core.connection.LocationSender;
import com.jalberix.wiatag.core.protocol.Packet;
import com.jalberix.wiatag.core.util.ParamsSerializer;
import com.jalberix.wiatag.util.AppUtils;
import com.movertis.localizador.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Carries out a command from a push (firebase_command_extra) or from the server
 * (server_tcp_command_extra); without one it logs in so the server hands over its pending
 * commands, which come back here through TcpCommandReceiver. Stops once no work is left.
 */
public class RemoteControlService extends Service {
    private static final String CHANNEL_ID = "remote_control";
    private static final int NOTIFICATION_ID = 4207;

    private static Logger LOG = LoggerFactory.getLogger(RemoteControlService.class.getSimpleName());

    /**
     * Starts not yet finished; stopSelf runs only when this drops back to zero, so a path that
     * never calls finishWork keeps the service alive.
     */
    private int pendingWork;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Goes foreground on every start, before any work, and shows the low-importance
        // notification while the service runs.
        startForeground(NOTIFICATION_ID, buildNotification());
        pendingWork++;
        ConnectionInfo auth = (ConnectionInfo) intent.getSerializableExtra("key_auth_data");
        String command = intent.getStringExtra("firebase_command_extra");
        // A push command wins when both extras are present.
        if (command == null) {
            command = intent.getStringExtra("server_tcp_command_extra");
        }
        if (command == null) {
            LOG.info("No command, logging in for pending commands");
            // With no command to run, sending goes through LocationSender with the passed auth
            // data, and the callbacks below end this unit of work.
            LocationSender.sendPacket(this, auth, new EntityCallback() {
                @Override
                protected void onResponse(Packet packet) {
                    finishWork();
                }

                @Override
                protected void onStart() {
                    finishWork();
                }

                @Override
                protected void onTimeout() {
                    finishWork();
                }
            });
        } else {
            execute(command, auth, intent.getByteArrayExtra("key_positional_data"));
        }
        return START_NOT_STICKY;
    }

    private void execute(String command, ConnectionInfo auth, byte[] positionalData) {
        // A push carries "p" as JSON text, so a plain word arrives quoted.
        if (command.startsWith("\"")) {
            // For example, the push text "\"locate\"" parses to locate; text that doesn't start
            // with a quote is used as it is.
            command = JsonParser.parseString(command).getAsString();
        }
        LOG.info("Command " + command);
        // locate finishes in its callbacks instead of at the end of execute, hence the early
        // return; key_positional_data is handed to ParamsSerializer.deserialize.
        if (command.equals("locate")) {
            LocationSender.sendCurrentLocation(false, this, auth, ParamsSerializer.deserialize(positionalData),
                    new EntityCallback() {
                        @Override
                        protected void onSuccess() {
                            finishWork();
                        }

                        @Override
                        protected void onError(byte error) {
                            finishWork();
                        }
                    });
            return;
        }
        // Exact words are matched before prefixes; a command starting with { is passed whole as
        // configuration text.
        if (command.equals("start")) {
            AppUtils.setTrackingEnabled(this, true);
        } else if (command.equals("stop")) {
            AppUtils.setTrackingEnabled(this, false);
        } else if (command.startsWith("{")) {
            broadcast("com.jalberix.wiatag.REMOTE_CONFIG_RECEIVE", "config_extra", command);
        } else if (command.equals("config")) {
            broadcast("com.jalberix.wiatag.ACTION_REQUEST_CONFIG_RECEIVE", null, null);
        } else if (command.startsWith("chat:")) {
            // Drops the five-character prefix, so chat:hello sends hello.
            broadcast("com.jalberix.wiatag.CHAT_MESSAGE_ACTION", "chat_message_extra", command.substring(5));
        } else if (command.startsWith("garmin:")) {
            // garmin: is seven characters long, so garmin:msg sends msg.
            broadcast("com.jalberix.wiatag.ACTION_GARMIN_COMMAND_RECEIVE", "garmin_text_extra", command.substring(7));
        } else {
            LOG.warn("Unknown command " + command);
        }
        // Unknown commands also end their unit of work here, so they don't keep the service
        // running.
        finishWork();
    }

    private void broadcast(String action, String extra, String value) {
        Intent intent = new Intent(action);
        if (extra != null) {
            intent.putExtra(extra, value);
        }
        // setPackage limits delivery to receivers in this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void finishWork() {
        pendingWork--;
        if (pendingWork == 0) {
            stopSelf();
        }
    }

    private Notification buildNotification() {
        // Channels exist only from Android O onward; creating one again with the same id doesn't
        // add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.push_remote_control_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(getString(R.string.push_remote_control_running))
                .build();
    }
}
