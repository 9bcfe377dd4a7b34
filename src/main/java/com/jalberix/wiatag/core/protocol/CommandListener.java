/*
 * Receives the text of each command packet; TcpConnection calls it on the main thread.
 */
package com.jalberix.wiatag.core.protocol;

/** Hears the commands the server hands the unit (command packets). */
public interface CommandListener {
    void onCommand(String command);
}
