/*
 * Assembles a data message in two parts. Each add* call encodes its tag and value at once into the
 * fields buffer, while time, flags and position are only stored and are written by build. build
 * emits the header and the position before it copies the buffered fields, so the position comes
 * first however late setPosition was called. Encoding errors surface as IllegalArgumentException.
 */
package com.jalberix.wiatag.core.protocol;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Builds the message of a data packet: int time (seconds since the epoch), byte flags (1 =
 * priority), then fields in the order added, each a byte tag and its value:
 * 1 position (int lon and int lat in 1e-7 degrees, short altitude m, short speed km/h, short
 * course, byte accuracy m unsigned; always first), 2 LBS (byte count, LbsData bytes), 3 provider
 * (string), 4 accuracy (float m), 5 battery (byte %, -1 unknown), 6 text parameter (name, value),
 * 7 int parameter (name, int), 8 binary parameter (name, int count, bytes).
 */
public class MessageBuilder {
    private int time;
    private int flags;
    private Position position;
    /**
     * Receives every add* field as it is added; build copies the buffer but never clears it, so a
     * second build repeats the same fields.
     */
    private final ByteArrayOutputStream fields = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(fields);

    public MessageBuilder setTime(int time) {
        this.time = time;
        return this;
    }

    public MessageBuilder setPosition(Position position) {
        this.position = position;
        return this;
    }

    public MessageBuilder addLbs(LbsData lbs) {
        return add(2, out -> {
            // The count goes in one byte; for the 14-byte cell record it is 14.
            out.writeByte(lbs.bytes.length);
            out.write(lbs.bytes);
        });
    }

    public MessageBuilder addProvider(String provider) {
        return add(3, out -> Packet.writeString(out, provider));
    }

    public MessageBuilder addAccuracy(float accuracy) {
        return add(4, out -> out.writeFloat(accuracy));
    }

    public MessageBuilder addBattery(byte battery) {
        return add(5, out -> out.writeByte(battery));
    }

    public MessageBuilder addTextParam(String name, String value) {
        return add(6, out -> {
            Packet.writeString(out, name);
            Packet.writeString(out, value);
        });
    }

    public MessageBuilder addIntParam(String name, int value) {
        return add(7, out -> {
            Packet.writeString(out, name);
            out.writeInt(value);
        });
    }

    public MessageBuilder addBinaryParam(String name, byte[] value) {
        return add(8, out -> {
            Packet.writeString(out, name);
            // A binary value takes a four-byte count, unlike a string, which writeString limits to
            // 65535 bytes.
            out.writeInt(value.length);
            out.write(value);
        });
    }

    /**
     * Shared by all add* methods: the tag byte first, then the value in its own encoding.
     */
    private MessageBuilder add(int tag, Field field) {
        try {
            out.writeByte(tag);
            field.write(out);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public MessageBuilder setPriorityFlag() {
        flags |= 1;
        return this;
    }

    public byte[] build() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream message = new DataOutputStream(bytes);
        try {
            // time is 0 unless setTime was called.
            message.writeInt(time);
            message.writeByte(flags);
            if (position != null) {
                message.writeByte(1);
                // Degrees become integer units of 1e-7: lon 27.5 gives 275000000, and ±180 degrees
                // stays within int range.
                message.writeInt((int) Math.round(position.lon * 1e7));
                message.writeInt((int) Math.round(position.lat * 1e7));
                // Altitude is rounded to whole metres; speed and course are written as given.
                message.writeShort((int) Math.round(position.alt));
                message.writeShort(position.speed);
                message.writeShort(position.course);
                // Only the low eight bits go out, and they are read as 0..255 metres.
                message.writeByte(position.accuracy);
            }
            // The fields follow in the order they were added.
            fields.writeTo(message);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        return bytes.toByteArray();
    }

    private interface Field {
        void write(DataOutputStream out) throws IOException;
    }
}
