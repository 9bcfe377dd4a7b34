/*
 * Defines the client side of the tracker link: connect once with listeners, send packets whose
 * outcome comes back through ConnectionListener, then disconnect. connect leaves the timeout to
 * the implementation.
 */
package com.jalberix.wiatag.core.protocol;

/**
 * A connection to the tracking server. Listener callbacks arrive on the main thread.
 */
public interface Connection {
    void connect(String host, int port, ConnectionListener listener, CommandListener commandListener);

    /** timeoutMs bounds the connect and the wait for each reply. */
    void connectWithTimeout(String host, int port, int timeoutMs, ConnectionListener listener,
                            CommandListener commandListener);

    void send(Packet packet);

    void disconnect();
}
