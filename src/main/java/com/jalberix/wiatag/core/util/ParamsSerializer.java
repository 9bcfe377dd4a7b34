/*
 * Writes ConnectionSettings fields as a fixed-order byte stream with DataOutputStream, and
 * deserialize reads them back in exactly that order with DataInputStream. The format has no field
 * names or version, so the two methods must change together or older bytes will be misread.
 * Nullable values are preceded by a presence boolean. For example, settings with a null status
 * take 1 + 4 + 7 = 12 bytes.
 */
package com.jalberix.wiatag.core.util;

import android.util.Pair;

import com.jalberix.wiatag.core.connection.ConnectionSettings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * ConnectionSettings as bytes for intent extras (Pair is not Serializable).
 */
public class ParamsSerializer {

    public static byte[] serialize(ConnectionSettings settings) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // This flag tells deserialize whether two strings follow, so a null status round-trips
            // as null.
            out.writeBoolean(settings.status != null);
            if (settings.status != null) {
                writeString(out, settings.status.first);
                writeString(out, settings.status.second);
            }
            out.writeInt(settings.statusId);
            out.writeBoolean(settings.sendLbs);
            out.writeBoolean(settings.sendProvider);
            out.writeBoolean(settings.sendAccuracy);
            out.writeBoolean(settings.sendBattery);
            out.writeBoolean(settings.sendStatus);
            out.writeBoolean(settings.sendMockLocation);
            out.writeBoolean(settings.statusEventsEnabled);
            out.flush();
        } catch (IOException e) {
            // Writing into an in-memory stream only fails on inputs writeUTF rejects, and that
            // checked failure is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /**
     * Null for null bytes.
     */
    public static ConnectionSettings deserialize(byte[] data) {
        if (data == null) {
            return null;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        ConnectionSettings settings = new ConnectionSettings();
        try {
            if (in.readBoolean()) {
                // Java evaluates arguments left to right, so first and second are read in the
                // order they were written.
                settings.status = new Pair<>(readString(in), readString(in));
            }
            settings.statusId = in.readInt();
            settings.sendLbs = in.readBoolean();
            settings.sendProvider = in.readBoolean();
            settings.sendAccuracy = in.readBoolean();
            settings.sendBattery = in.readBoolean();
            settings.sendStatus = in.readBoolean();
            settings.sendMockLocation = in.readBoolean();
            settings.statusEventsEnabled = in.readBoolean();
        } catch (IOException e) {
            // Truncated input raises EOFException, an IOException, and ends here. Extra trailing
            // bytes are ignored.
            throw new IllegalArgumentException("not serialized settings", e);
        }
        return settings;
    }

    private static void writeString(DataOutputStream out, String value) throws IOException {
        // writeUTF cannot take null, hence the flag. Strings longer than 65535 encoded bytes make
        // it throw.
        out.writeBoolean(value != null);
        if (value != null) {
            out.writeUTF(value);
        }
    }

    private static String readString(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }
}
