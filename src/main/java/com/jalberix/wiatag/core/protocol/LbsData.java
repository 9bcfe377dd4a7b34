/*
 * Wraps the raw cell bytes so that MessageBuilder.addLbs can write them with a one-byte count.
 */
package com.jalberix.wiatag.core.protocol;

/**
 * The serving cell as NetworkUtils.getLbsData gives it: 14 bytes big-endian, short mcc, short mnc,
 * int lac, int cellId, short signal (dBm). A data message carries the bytes unchanged.
 */
public class LbsData {
    final byte[] bytes;

    public LbsData(byte[] bytes) {
        this.bytes = bytes;
    }
}
