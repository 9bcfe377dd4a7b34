/*
 * Supplies an EntityCallback whose start, timeout and response hooks all do nothing, for callers
 * that ignore a connection's outcome.
 */
package com.jalberix.wiatag.ui.deeplink

import com.jalberix.wiatag.core.connection.EntityCallback
import com.jalberix.wiatag.core.protocol.Packet

class ConnectionCallbackAdapter : EntityCallback() {
    override fun onStart() {
        // do nothing
    }

    override fun onTimeout() {
        // do nothing
    }

    override fun onResponse(packet: Packet) {
        // do nothing
    }
}
