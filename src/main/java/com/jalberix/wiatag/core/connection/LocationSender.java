/*
 * Builds location and event entities, stores them in LocationStore, and sends them to the server
 * over TCP, reporting each outcome through an EntityCallback. Most public senders first fill
 * callback.entity, then wait for CurrentLocationDetector, then call sendEntityWithFlags to insert
 * the entity, or sendEntityAtLocation to update an existing one. Both then go through sendEntity
 * and finishEntity. callback.entity is the state all these steps share, so it must be set before
 * sendEntity runs. sendPacket (login) and sendRemoteControlState open their own one-shot
 * connections and pass the raw reply packet to onResponse instead.
 */
package com.jalberix.wiatag.core.connection;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.Pair;

import com.jalberix.wiatag.core.cache.LocationStore;
import com.jalberix.wiatag.core.model.LocationEntity;
import com.jalberix.wiatag.core.protocol.CommandListener;
import com.jalberix.wiatag.core.protocol.Connection;
import com.jalberix.wiatag.core.protocol.ConnectionListener;
import com.jalberix.wiatag.core.protocol.LbsData;
import com.jalberix.wiatag.core.protocol.MessageBuilder;
import com.jalberix.wiatag.core.protocol.Packet;
import com.jalberix.wiatag.core.protocol.Position;
import com.jalberix.wiatag.core.protocol.TcpConnection;
import com.jalberix.wiatag.core.util.CurrentLocationDetector;
import com.jalberix.wiatag.core.util.MockLocationChecker;
import com.jalberix.wiatag.core.util.NetworkUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocationSender {

    private static Logger LOG = LoggerFactory.getLogger(LocationSender.class.getSimpleName());

    /**
     * Logs in with the unit's credentials using a 20000 ms connect timeout. It treats the first
     * packet received as the whole reply and then disconnects.
     */
    public static void sendPacket(final Context context, final ConnectionInfo connectionInfo,
                                  final EntityCallback callback) {
        final Connection sender = new TcpConnection();
        sender.connectWithTimeout(connectionInfo.host,
                connectionInfo.port,
                20000,
                new ConnectionListener() {
                    @Override
                    public void onConnected() {
                        // The login packet is built only once the socket is connected. loginData
                        // is passed through unchanged.
                        Packet packet = new Packet.LoginBuilder()
                                .setCredentials(connectionInfo.unitId, connectionInfo.password)
                                .setLoginData(connectionInfo.loginData)
                                .build();
                        sender.send(packet);
                    }

                    @Override
                    public void onDisconnected() {

                    }

                    @Override
                    public void onConnectFailed() {
                        if (callback != null) {
                            callback.onStart();
                        }
                    }

                    @Override
                    public void onTimeout() {
                        sender.disconnect();
                        if (callback != null) {
                            callback.onTimeout();
                        }
                    }

                    @Override
                    public void onPacketReceived(Packet packet) {
                        // a login reply carries the server-side configuration CRC
                        if (packet.getType() == Packet.TYPE_LOGIN_REPLY &&
                                packet.getCrc() != connectionInfo.configCrc) {
                            // The broadcast fires only when the reply is a login reply whose CRC
                            // differs from the locally known configCrc. Either way the connection
                            // is closed and the packet is handed to onResponse.
                            context.sendBroadcast(new Intent("com.jalberix.wiatag.ACTION_REMOTE_CRC_DIFFERENT"));
                        }
                        // The exchange is one request and one reply, so the connection is closed
                        // as soon as any packet arrives.
                        sender.disconnect();
                        if (callback != null) {
                            callback.onResponse(packet);
                        }
                    }
                },
                new CommandListener() {
                    @Override
                    public void onCommand(String command) {
                        Intent newTcpCommandIntent =
                                new Intent("com.jalberix.wiatag.NEW_TCP_COMMAND");
                        // Server commands received during the session are forwarded as a
                        // broadcast. setPackage limits delivery to this app's own receivers.
                        newTcpCommandIntent.putExtra("server_tcp_command_extra", command);
                        newTcpCommandIntent.setPackage(context.getPackageName());
                        context.sendBroadcast(newTcpCommandIntent);
                    }
                });
    }

    /**
     * For an entity that already has a store row: its flags are updated rather than inserted.
     * callback.entity is set before sendEntity, because sendEntity and finishEntity read the
     * entity only through the callback.
     */
    public static void sendEntityAtLocation(LocationEntity entity, final Context context, final ConnectionInfo connectionInfo,
                                            final ConnectionSettings settings, EntityCallback callback) {
        entity.addFlags(513);
        LocationStore.getInstance(context).updateFlags(Collections.singletonList(entity));
        callback.entity = entity;
        sendEntity(context, connectionInfo, settings, callback);
    }

    /**
     * For a new entity already placed in callback.entity: bits 512 | 1 are set and a new store row
     * is inserted before sending, so the entity is persisted whatever the network outcome.
     */
    private static void sendEntityWithFlags(final Context context, final ConnectionInfo connectionInfo,
                                            final ConnectionSettings settings,
                                            final EntityCallback callback) {
        callback.getEntity().addFlags(513);
        LocationStore.getInstance(context).insertLocation(callback.getEntity());
        sendEntity(context, connectionInfo, settings, callback);
    }

    /**
     * Sends callback.entity as one data packet and maps every outcome to finishEntity. Error
     * codes: 1 no network, 2 roaming while roamingAllowed is false, 3 connect failed, 4 timeout or
     * any unrecognised result, 5 ErrorNoSuchUnit, 6 ErrorIncorrectPassword. Success passes a null
     * code.
     */
    private static void sendEntity(final Context context, final ConnectionInfo connectionInfo,
                                   final ConnectionSettings settings,
                                   final EntityCallback callback) {
        if (NetworkUtils.isNetworkAvailable(context)) {
            if (NetworkUtils.isRoaming(context) && !connectionInfo.roamingAllowed) {
                finishEntity(context, (byte) 2, callback);
            } else {
                final Connection sender = new TcpConnection();
                // Unlike sendPacket, this uses connect with no explicit timeout argument, so how
                // long onTimeout waits is decided by TcpConnection.
                sender.connect(connectionInfo.host,
                        connectionInfo.port,
                        new ConnectionListener() {
                            @Override
                            public void onConnected() {
                                // The payload is built at connect time from whatever
                                // callback.getEntity() holds then, so the image file is read from
                                // disk at that point.
                                Packet packet = new Packet.DataBuilder()
                                        .setCredentials(connectionInfo.unitId, connectionInfo.password)
                                        .setData(buildPacket(callback.getEntity(), settings).build())
                                        .build();
                                sender.send(packet);
                            }

                            @Override
                            public void onDisconnected() {

                            }

                            @Override
                            public void onConnectFailed() {
                                finishEntity(context, (byte) 3, callback);
                            }

                            @Override
                            public void onTimeout() {
                                sender.disconnect();
                                finishEntity(context, (byte) 4, callback);
                            }

                            @Override
                            public void onPacketReceived(Packet packet) {
                                // As in sendPacket, the first packet received is taken as the
                                // reply and the connection is closed before the result is
                                // examined.
                                sender.disconnect();
                                Packet.Result result = packet.getResult();
                                if (result.equals(Packet.Result.Success)) {
                                    finishEntity(context, null, callback);
                                } else {
                                    if (result == Packet.Result.ErrorNoSuchUnit) {
                                        finishEntity(context, (byte) 5, callback);
                                    } else {
                                        if (result ==
                                                Packet.Result.ErrorIncorrectPassword) {
                                            finishEntity(context, (byte) 6,
                                                    callback);
                                        } else {
                                            finishEntity(context, (byte) 4, callback);
                                        }
                                    }
                                }
                            }
                        },
                        new CommandListener() {
                            @Override
                            public void onCommand(String command) {
                                Intent newTcpCommandIntent =
                                        new Intent("com.jalberix.wiatag.NEW_TCP_COMMAND");
                                newTcpCommandIntent.putExtra("server_tcp_command_extra", command);
                                newTcpCommandIntent.setPackage(context.getPackageName());
                                context.sendBroadcast(newTcpCommandIntent);
                            }
                        });
            }

        } else {
            finishEntity(context, (byte) 1, callback);
        }
    }

    /**
     * A null errorStatus means success, which is why the boxed Byte is used. Bit 512 is always
     * cleared. Bit 1 is kept on success and cleared on error. For example, an entity stored with
     * 513 ends with only bit 1 set after success and with neither bit after a failure. The store
     * is updated before the callback runs, so listeners see the persisted state.
     */
    private static void finishEntity(Context context, Byte errorStatus, EntityCallback callback) {
        callback.getEntity().removeFlags(512);
        if (errorStatus != null) {
            callback.getEntity().removeFlags(1);
            LocationStore.getInstance(context).updateFlags(Collections.singletonList(callback.getEntity()));
            callback.onError(errorStatus);
        } else {
            callback.getEntity().addFlags(1);
            LocationStore.getInstance(context).updateFlags(Collections.singletonList(callback.getEntity()));
            callback.onSuccess();
        }
    }

    /**
     * Flags 12 are bits 8 | 4. Bit 4 makes buildPacket set the priority flag, and bit 8 keeps the
     * device time. A null location is still sent; buildPacket then leaves out the position.
     */
    public static void sendLocation(final Context context,
                                    final ConnectionInfo connectionInfo,
                                    final ConnectionSettings settings,
                                    final EntityCallback callback) {
        callback.entity = new LocationEntity(null, System.currentTimeMillis(),
                NetworkUtils.getBatteryLevel(context), NetworkUtils.getLbsData(context), settings.status, settings.statusId, -1);
        callback.entity.addFlags(12);
        new CurrentLocationDetector().detect(context, new CurrentLocationDetector.Callback() {
            @Override
            public void onCurrentLocation(Location location) {
                callback.getEntity().setLocation(location);
                sendEntityWithFlags(context, connectionInfo, settings, callback);
            }
        });
    }

    /**
     * Reports the first start with an empty callback. Battery is -1 and LBS data and status are
     * null. Settings are null, so buildPacket adds no optional fields, only the time and the
     * first_start=1 parameter.
     */
    public static void sendFirstStart(final Context context, final ConnectionInfo connectionInfo) {
        EntityCallback callback = new EntityCallback() {

            @Override
            protected void onSuccess() {

            }

            @Override
            protected void onError(byte error) {

            }
        };

        long time = System.currentTimeMillis();
        callback.entity = new LocationEntity(
                null,
                time,
                -1, null, null, -1, -1);
        callback.entity.addFlags(8);
        callback.entity.addIntParameter("first_start", 1);
        sendEntityWithFlags(context, connectionInfo, null, callback);

    }

    public static void sendConfigFile(final String content, final Context context, final ConnectionInfo connectionInfo, final String configName) {
        EntityCallback callback = new EntityCallback() {

            @Override
            protected void onSuccess() {

            }

            @Override
            protected void onError(byte error) {

            }
        };

        long time = System.currentTimeMillis();
        callback.entity = new LocationEntity(null, time, -1, null, null, -1, -1);
        callback.entity.addFlags(8);
        Date date = new Date(time);
        // When configName is empty or null, a name is made from the device's locale date and time
        // formats, for example "cfg_" + formatted date + "_" + formatted time + ".json". The same
        // name is used as the text parameter value and as the binary parameter key.
        String name = TextUtils.isEmpty(configName) ? "cfg_" + DateFormat.getDateFormat(context)
                .format(date).trim() + "_" + DateFormat.getTimeFormat(context)
                .format(date).trim() + ".json" : configName;
        callback.entity.addTextParameter("config", name);
        try {
            // If the UTF-8 conversion throws, the stack trace is printed and nothing is stored or
            // sent.
            byte[] bytes = content.getBytes("UTF-8");
            callback.entity.addBinaryParameter(name, bytes);
            sendEntityWithFlags(context, connectionInfo, null, callback);
        } catch (UnsupportedEncodingException encodingException) {
            encodingException.printStackTrace();
        }
    }

    /**
     * Unlike the other senders, this creates the entity only after a fix arrives, so that the
     * mock-location state can be read from it. A null fix gives onError(7) with no store row and
     * no send.
     */
    public static void sendCurrentLocation(final boolean delayedSend, final Context context,
                                           final ConnectionInfo connectionInfo,
                                           final ConnectionSettings settings,
                                           final EntityCallback callback) {
        new CurrentLocationDetector().detect(context, new CurrentLocationDetector.Callback() {
            @Override
            public void onCurrentLocation(Location location) {
                if (location != null) {
                    int mockLocation = MockLocationChecker.getMockState(context, location);
                    callback.entity = new LocationEntity(location, System.currentTimeMillis(),
                            NetworkUtils.getBatteryLevel(context), NetworkUtils.getLbsData(context),
                            settings.status, settings.statusId, mockLocation);
                    callback.entity.addFlags(8);
                    if (delayedSend) {
                        // Delayed sends add bit 128 here, while photo sends use bit 1024.
                        callback.entity.addFlags(128);
                    }
                    sendEntityWithFlags(context, connectionInfo, settings, callback);
                } else {
                    callback.onError((byte) 7);
                }
            }
        });

    }

    /**
     * The whole batch flow runs in ImageBatchLocationListener and ImageBatchCallback. The given
     * callback receives only the final onSuccess.
     */
    public static void sendPhotos(final boolean delayedSend, final Context context, final List<File> files,
                                  final ConnectionInfo connectionInfo,
                                  final ConnectionSettings settings,
                                  final EntityCallback callback) {
        new CurrentLocationDetector().detect(context, new ImageBatchLocationListener(files, context, settings, delayedSend, connectionInfo, callback));
    }

    /**
     * Removes the head of pendingEntities, which changes the caller's list, and sends it through
     * the same callback object, overwriting callback.entity. The batch callback calls back here
     * after each result. With three entities that makes three sends and then
     * resultCallback.onSuccess. An empty list calls onSuccess at once. onSuccess is called even if
     * some sends failed.
     */
    static void sendNextEntity(Context context, ConnectionInfo connectionInfo, ConnectionSettings settings, EntityCallback callback, List<LocationEntity> pendingEntities, EntityCallback resultCallback) {
        if (pendingEntities.size() > 0) {
            callback.entity = pendingEntities.remove(0);
            sendEntity(context, connectionInfo, settings, callback);
        } else {
            resultCallback.onSuccess();
        }
    }

    /**
     * The image file is attached when the entity is created. buildPacket reads it later only if it
     * still exists and is a regular file.
     */
    public static void sendPhoto(final boolean delayedSend, final Context context, File file,
                                 final ConnectionInfo connectionInfo,
                                 final ConnectionSettings settings,
                                 final EntityCallback callback) {
        callback.entity = new LocationEntity(null, System.currentTimeMillis(),
                NetworkUtils.getBatteryLevel(context), NetworkUtils.getLbsData(context),
                settings.status, settings.statusId, -1);
        callback.entity.addFlags(8);
        if (delayedSend) {
            callback.entity.addFlags(1024);
        }
        callback.entity.setImage(file);
        // The fix, or null, is applied to the entity prepared above, and the entity is then
        // inserted and sent.
        new CurrentLocationDetector().detect(context, new CurrentLocationDetector.Callback() {
            @Override
            public void onCurrentLocation(Location location) {
                Log.i("tagPhoto", "onCurrentLocation");
                callback.entity.setLocation(location);
                sendEntityWithFlags(context, connectionInfo, settings, callback);
            }
        });
    }

    /**
     * textParameter must be non-null, because it is dereferenced below. It also fills the entity's
     * status slot, and intParameter.second (or -1 when intParameter is null) fills the status id
     * slot. settings is used only by buildPacket.
     */
    public static void sendTextParameterEvent(final Context context, final Pair<String, Integer> intParameter,
                                              final Pair<String, String> textParameter,
                                              final ConnectionInfo connectionInfo,
                                              final ConnectionSettings settings,
                                              final EntityCallback callback) {
        callback.entity = new LocationEntity(null, System.currentTimeMillis(),
                NetworkUtils.getBatteryLevel(context), NetworkUtils.getLbsData(context),
                textParameter, intParameter != null ? intParameter.second : -1, -1);
        callback.entity.addFlags(8);
        callback.entity.addTextParameter(textParameter.first, textParameter.second);
        if (intParameter != null) {
            callback.entity.addIntParameter(intParameter.first, intParameter.second);
        }
        new CurrentLocationDetector().detect(context, new CurrentLocationDetector.Callback() {
            @Override
            public void onCurrentLocation(Location location) {
                callback.entity.setLocation(location);
                sendEntityWithFlags(context, connectionInfo, settings, callback);
            }
        });
    }

    /**
     * Flags 24 are bits 8 | 16. The text travels as the "text" parameter.
     */
    public static void sendTextEvent(final Context context, final ConnectionInfo connectionInfo,
                                     final ConnectionSettings settings,
                                     final String text, final EntityCallback callback) {
        callback.entity = new LocationEntity(null, System.currentTimeMillis(),
                NetworkUtils.getBatteryLevel(context), NetworkUtils.getLbsData(context),
                settings.status, settings.statusId, -1);
        callback.entity.addFlags(24);
        callback.entity.addTextParameter("text", text);
        new CurrentLocationDetector().detect(context, new CurrentLocationDetector.Callback() {
            @Override
            public void onCurrentLocation(Location location) {
                callback.entity.setLocation(location);
                sendEntityWithFlags(context, connectionInfo, settings, callback);
            }
        });
    }

    /**
     * Flags 72 are bits 8 | 64. The scanned text travels as the "qr" parameter.
     */
    public static void sendQrEvent(final Context context, final ConnectionInfo connectionInfo,
                                   final ConnectionSettings settings,
                                   final String text, final EntityCallback callback) {
        callback.entity = new LocationEntity(null, System.currentTimeMillis(),
                NetworkUtils.getBatteryLevel(context), NetworkUtils.getLbsData(context),
                settings.status, settings.statusId, -1);
        callback.entity.addFlags(72);
        callback.entity.addTextParameter("qr", text);
        new CurrentLocationDetector().detect(context, new CurrentLocationDetector.Callback() {
            @Override
            public void onCurrentLocation(Location location) {
                callback.entity.setLocation(location);
                sendEntityWithFlags(context, connectionInfo, settings, callback);
            }
        });
    }

    /**
     * Flags 40 are bits 8 | 32. The tag text travels as the "nfc" parameter.
     */
    public static void sendNfcEvent(final Context context, final ConnectionInfo connectionInfo,
                                    final ConnectionSettings settings,
                                    final String text, final EntityCallback callback) {
        callback.entity = new LocationEntity(null, System.currentTimeMillis(),
                NetworkUtils.getBatteryLevel(context), NetworkUtils.getLbsData(context),
                settings.status, settings.statusId, -1);
        callback.entity.addFlags(40);
        callback.entity.addTextParameter("nfc", text);
        new CurrentLocationDetector().detect(context, new CurrentLocationDetector.Callback() {
            @Override
            public void onCurrentLocation(Location location) {
                callback.entity.setLocation(location);
                sendEntityWithFlags(context, connectionInfo, settings, callback);
            }
        });
    }

    /**
     * Hands the work to a new SendingTask with both boolean options false. The instance is not
     * kept here.
     */
    public static void sendEntityOnly(final Context context, final ConnectionInfo connectionInfo,
                                      final ConnectionSettings settings,
                                      final EntityCallback callback) {
        new SendingTask(context, connectionInfo, settings, false, false, callback);
    }

    /**
     * Builds the data message. Time is device time in whole seconds, for example 123456789 ms
     * becomes 123456 s. Position, LBS, provider, accuracy, battery, status and mock state are
     * added only when their data is present and, for the optional fields, when settings is
     * non-null with the matching switch on. The priority flag, image and stored JSON parameters
     * follow.
     */
    static MessageBuilder buildPacket(LocationEntity entity, ConnectionSettings settings) {
        MessageBuilder builder = new MessageBuilder()
                .setTime((int) (entity.getDeviceTime() / 1000));
        if (entity.getLocation() != null) {
            Location location = entity.getLocation();
            // speed is converted from m/s to km/h
            builder.setPosition(new Position(
                    location.getLongitude(),
                    location.getLatitude(),
                    location.getAltitude(),
                    (short) (location.getSpeed() * 3.6),
                    (short) location.getBearing(),
                    (byte) NetworkUtils.convertAccuracy(location.getAccuracy())));
            // Without bit 8, the fix's own time replaces the device time, so the message is
            // stamped when the location was measured.
            if (!entity.hasFlags(8)) {
                builder.setTime((int) (location.getTime() / 1000));
            }
        }

        if (settings != null) {
            if (settings.sendLbs) {
                if (entity.getLbsData() != null) {
                    byte[] lbsData = entity.getLbsData();
                    builder.addLbs(new LbsData(lbsData));
                }
            }
            if (settings.sendProvider) {
                if (entity.getLocation() != null) {
                    builder.addProvider(entity.getLocation().getProvider());
                }
            }

            if (settings.sendAccuracy) {
                if (entity.getLocation() != null) {
                    builder.addAccuracy(entity.getLocation().getAccuracy());
                }
            }

            if (settings.sendBattery) {
                // Battery is narrowed to a byte. Callers that store -1 pass null settings, so that
                // value never reaches here.
                builder.addBattery((byte) entity.getBattery());
            }

            if (settings.sendStatus) {
                // A non-empty statuses JSON takes precedence. settings.status is used only when
                // that JSON is missing or empty.
                if (entity.getStatusesJson() != null &&
                        !entity.getStatusesJson().isEmpty()) {
                    NetworkUtils.addJsonParameters(entity.getStatusesJson(), builder);
                } else {
                    if (settings.status != null) {
                        builder.addTextParam(settings.status.first, settings.status.second);
                    }
                }
            }
            // A mock state of -1 is skipped, and that is the value every sender except
            // sendCurrentLocation stores.
            if (settings.sendMockLocation && entity.getMockLocation() != -1) {
                builder.addIntParam("mc", entity.getMockLocation());
            }
        }
        if (entity.hasFlags(4)) {
            builder.setPriorityFlag();
        }
        // If reading the image throws, the stack trace is printed and the message goes out without
        // the image.
        if (entity.getImage() != null && entity.getImage().exists() && entity.getImage().isFile()) {
            try {
                builder.addBinaryParam(entity.getImage().getName(), NetworkUtils.readFile(entity.getImage()));
            } catch (Exception readException) {
                readException.printStackTrace();
            }

        }

        if (entity.getParamsJson() != null && !entity.getParamsJson().isEmpty()) {
            NetworkUtils.addJsonParameters(entity.getParamsJson(), builder);
        }

        return builder;
    }

    /**
     * Sends one remote-control and chat state update with the same one-reply pattern as
     * sendPacket. The password is written in the log as a fixed mask instead of its value.
     */
    public static void sendRemoteControlState(final Context context, final boolean remoteEnabled,
                                              final boolean chatEnabled,
                                              final ConnectionInfo connectionInfo,
                                              final String deviceEventId,
                                              final EntityCallback callback, final String regId) {
        final Connection sender = new TcpConnection();
        sender.connect(connectionInfo.host,
                connectionInfo.port,
                new ConnectionListener() {
                    @Override
                    public void onConnected() {
                        Packet packet = new Packet.RemoteControlBuilder(connectionInfo.unitId, connectionInfo.password)
                                .setRemoteControl(remoteEnabled, context.getPackageName(), deviceEventId, regId)
                                .setChat(chatEnabled, context.getPackageName(), deviceEventId, regId)
                                .build();
                        LOG.info(String.format("Changing remote control to state %b and chat to state %b for unit %s %s with id %s", remoteEnabled, chatEnabled, connectionInfo.unitId, "****", deviceEventId));
                        sender.send(packet);
                    }

                    @Override
                    public void onDisconnected() {

                    }

                    @Override
                    public void onConnectFailed() {
                        if (callback != null) {
                            callback.onStart();
                        }
                    }

                    @Override
                    public void onTimeout() {
                        sender.disconnect();
                        if (callback != null) {
                            callback.onTimeout();
                        }
                    }

                    @Override
                    public void onPacketReceived(Packet packet) {
                        sender.disconnect();
                        LOG.info(String.format("Changing remote control on packet received: %s", packet.toString()));
                        if (callback != null) {
                            callback.onResponse(packet);
                        }
                    }
                },
                new CommandListener() {
                    @Override
                    public void onCommand(String command) {
                        Intent newTcpCommandIntent =
                                new Intent("com.jalberix.wiatag.NEW_TCP_COMMAND");
                        newTcpCommandIntent.putExtra("server_tcp_command_extra", command);
                        newTcpCommandIntent.setPackage(context.getPackageName());
                        context.sendBroadcast(newTcpCommandIntent);
                    }
                });
    }
}
