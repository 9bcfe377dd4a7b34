/*
 * Receives the outcome of connecting, of each send and of disconnecting; TcpConnection reports a
 * send through onPacketReceived or onTimeout, never both.
 */
package com.jalberix.wiatag.core.protocol;

public interface ConnectionListener {
    void onConnected();

    /** After disconnect(). */
    void onDisconnected();

    void onConnectFailed();

    /** No reply in time to a sent packet, or the connection broke before it came. */
    void onTimeout();

    /** A reply; commands go to the CommandListener instead. */
    void onPacketReceived(Packet packet);
}
