/*
 * Frames protocol packets. Builders write the unit's outgoing login, data and remote-control
 * packets, read and write move frames over a stream, and getters decode the server's reply, login
 * reply and command packets. Every outgoing payload starts with the two credential strings that
 * Writer writes. Strings get a length prefix from writeString, whose IOException the builders turn
 * into IllegalArgumentException. A Packet holds only its type and raw payload and decodes fields
 * on demand.
 */
package com.jalberix.wiatag.core.protocol;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * One frame of the tracker protocol: int length (of what follows), byte type, payload. All numbers
 * are big-endian; a string is an unsigned short byte count and UTF-8 bytes.
 * <ul>
 * <li>1 login: uid, password, byte loginData (0/1)</li>
 * <li>2 data: uid, password, then a message as MessageBuilder builds it</li>
 * <li>3 remote control: uid, password, byte count, then per state: byte kind (1 remote control,
 * 2 chat), byte enabled (0/1), package, device event id, push token</li>
 * <li>4 command (server): the command text as UTF-8, the rest of the payload</li>
 * <li>5 reply (server, to data and remote control): byte result</li>
 * <li>7 login reply (server, after the unit's commands): byte result, int CRC32 of the unit's
 * configuration text (unsigned)</li>
 * </ul>
 */
public class Packet {
    public static final int TYPE_LOGIN = 1;
    public static final int TYPE_DATA = 2;
    public static final int TYPE_REMOTE_CONTROL = 3;
    public static final int TYPE_COMMAND = 4;
    public static final int TYPE_REPLY = 5;
    public static final int TYPE_LOGIN_REPLY = 7;

    private static final String[] MODE_NAMES = {"active", "standard", "smart", "economy"};

    /** What the server answers; Unknown stands for a code this app does not know. */
    public enum Result {
        Success, ErrorNoSuchUnit, ErrorIncorrectPassword, ErrorInvalidPacket, Unknown;

        static Result fromCode(int code) {
            // Codes 0..3 map by ordinal to Success..ErrorInvalidPacket; 4, the ordinal of Unknown,
            // and anything above it give Unknown, so a new constant added before Unknown shifts
            // the mapping.
            return code >= 0 && code < Unknown.ordinal() ? values()[code] : Unknown;
        }
    }

    private final int type;
    private final byte[] payload;

    Packet(int type, byte[] payload) {
        this.type = type;
        this.payload = payload;
    }

    /** Work mode 0..3 to its name; null for any other mode. */
    public static String getModeName(int mode) {
        // For example, 2 gives smart, and 4 or -1 give null.
        return mode >= 0 && mode < MODE_NAMES.length ? MODE_NAMES[mode] : null;
    }

    public int getType() {
        return type;
    }

    /** The server configuration's CRC32 of a login reply, 0 for other packets. */
    public long getCrc() {
        // Reads the four bytes after the result byte and masks them to an unsigned value, so bytes
        // FF FF FF FF give 4294967295 and not -1. A login reply shorter than five bytes gives 0.
        return type == TYPE_LOGIN_REPLY && payload.length >= 5
                ? ByteBuffer.wrap(payload, 1, 4).getInt() & 0xffffffffL : 0;
    }

    /** The result of a reply or login reply, null for other packets. */
    public Result getResult() {
        if (type != TYPE_REPLY && type != TYPE_LOGIN_REPLY) {
            return null;
        }
        // An empty payload gives Unknown instead of failing; the code byte is read unsigned, so
        // 0xFF is 255 and maps to Unknown.
        return payload.length > 0 ? Result.fromCode(payload[0] & 0xff) : Result.Unknown;
    }

    /** The text of a command packet. */
    String getCommand() {
        // Decodes the whole payload without checking the type; TcpConnection and toString call it
        // only for TYPE_COMMAND.
        return new String(payload, StandardCharsets.UTF_8);
    }

    void write(DataOutputStream out) throws IOException {
        // The length also counts the type byte: a 3-byte payload is framed as length 4, then 1
        // type byte, then the payload.
        out.writeInt(payload.length + 1);
        out.writeByte(type);
        out.write(payload);
        // Flushes so that a buffered stream sends the packet now, before the reply is awaited.
        out.flush();
    }

    static Packet read(DataInputStream in) throws IOException {
        int length = in.readInt();
        // A frame needs at least the type byte, so a zero or negative length is rejected before
        // any allocation.
        if (length < 1) {
            throw new IOException("bad frame length " + length);
        }
        byte[] frame = new byte[length];
        // readFully blocks until the whole frame has arrived, or throws EOFException if the stream
        // ends first.
        in.readFully(frame);
        byte[] payload = new byte[frame.length - 1];
        System.arraycopy(frame, 1, payload, 0, payload.length);
        // The type byte is read unsigned, so 0x80 and above become 128..255 and not negative
        // values.
        return new Packet(frame[0] & 0xff, payload);
    }

    static void writeString(DataOutputStream out, String value) throws IOException {
        // null is written as an empty string, which is two zero length bytes.
        byte[] bytes = (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
        // The byte count must fit an unsigned short; the check is on UTF-8 bytes, so non-ASCII
        // text reaches the limit with fewer characters.
        if (bytes.length > 0xffff) {
            throw new IOException("string longer than 65535 bytes");
        }
        out.writeShort(bytes.length);
        out.write(bytes);
    }

    @Override
    public String toString() {
        switch (type) {
            case TYPE_LOGIN_REPLY:
                return "Packet{type=7, result=" + getResult() + ", crc=" + getCrc() + "}";
            case TYPE_REPLY:
                return "Packet{type=5, result=" + getResult() + "}";
            case TYPE_COMMAND:
                return "Packet{type=4, command=" + getCommand() + "}";
            default:
                return "Packet{type=" + type + ", " + payload.length + " bytes}";
        }
    }

    /** Starts a payload with the unit's credentials. */
    private static class Writer {
        /**
         * The payload grows in this buffer; each builder appends its own fields after the
         * credentials.
         */
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);

        Writer credentials(String unitId, String password) {
            try {
                writeString(out, unitId);
                writeString(out, password);
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
            return this;
        }
    }

    public static class LoginBuilder {
        private String unitId;
        private String password;
        private boolean loginData;

        public LoginBuilder setCredentials(String unitId, String password) {
            this.unitId = unitId;
            this.password = password;
            return this;
        }

        public LoginBuilder setLoginData(boolean loginData) {
            this.loginData = loginData;
            return this;
        }

        public Packet build() {
            Writer writer = new Writer().credentials(unitId, password);
            // loginData is one byte, 1 or 0, after the credentials.
            writer.bytes.write(loginData ? 1 : 0);
            return new Packet(TYPE_LOGIN, writer.bytes.toByteArray());
        }
    }

    public static class DataBuilder {
        private String unitId;
        private String password;
        /**
         * Without setData, the packet carries only the credentials.
         */
        private byte[] message = new byte[0];

        public DataBuilder setCredentials(String unitId, String password) {
            this.unitId = unitId;
            this.password = password;
            return this;
        }

        /** Takes MessageBuilder.build(). */
        public DataBuilder setData(byte[] message) {
            this.message = message;
            return this;
        }

        public Packet build() {
            Writer writer = new Writer().credentials(unitId, password);
            writer.bytes.write(message, 0, message.length);
            return new Packet(TYPE_DATA, writer.bytes.toByteArray());
        }
    }

    public static class RemoteControlBuilder {
        private final Writer writer;
        private final ByteArrayOutputStream states = new ByteArrayOutputStream();
        private int count;

        public RemoteControlBuilder(String unitId, String password) {
            // Credentials are written once, at construction; states are collected separately
            // because their count has to come before them.
            writer = new Writer().credentials(unitId, password);
        }

        public RemoteControlBuilder setRemoteControl(boolean enabled, String packageName,
                                                     String deviceEventId, String regId) {
            return addState(1, enabled, packageName, deviceEventId, regId);
        }

        public RemoteControlBuilder setChat(boolean enabled, String packageName,
                                            String deviceEventId, String regId) {
            return addState(2, enabled, packageName, deviceEventId, regId);
        }

        private RemoteControlBuilder addState(int kind, boolean enabled, String packageName,
                                              String deviceEventId, String regId) {
            DataOutputStream out = new DataOutputStream(states);
            try {
                out.writeByte(kind);
                out.writeByte(enabled ? 1 : 0);
                writeString(out, packageName);
                writeString(out, deviceEventId);
                writeString(out, regId);
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
            // build writes count as a single byte, so only its low eight bits reach the frame.
            count++;
            return this;
        }

        public Packet build() {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Copies the Writer's buffer instead of writing into it, so build can be called again
            // on the same builder.
            bytes.write(writer.bytes.toByteArray(), 0, writer.bytes.size());
            bytes.write(count);
            bytes.write(states.toByteArray(), 0, states.size());
            return new Packet(TYPE_REMOTE_CONTROL, bytes.toByteArray());
        }
    }
}
