/*
 * Base callback for a single send. It holds the entity being sent, which LocationSender sets and
 * reads, and offers empty hooks that subclasses override for the outcomes they need.
 */
package com.jalberix.wiatag.core.connection;

import com.jalberix.wiatag.core.model.LocationEntity;
import com.jalberix.wiatag.core.protocol.Packet;

public abstract class EntityCallback {

    LocationEntity entity;

    public LocationEntity getEntity() {
        return entity;
    }

    protected void onSuccess() {

    }

    protected void onError(byte error) {

    }

    protected void onResponse(Packet packet) {

    }

    protected void onStart() {

    }

    protected void onTimeout() {

    }
}
