/*
 * Keeps a photo batch moving: each finished entity, whether it succeeded or failed, triggers
 * sending the next one from the shared list, and the listener's callback gets onSuccess once the
 * list is empty.
 */
package com.jalberix.wiatag.core.connection;

import com.jalberix.wiatag.core.model.LocationEntity;

import java.util.List;

class ImageBatchCallback extends EntityCallback {
    final ImageBatchLocationListener listener;
    final List<LocationEntity> entities;

    ImageBatchCallback(ImageBatchLocationListener listener, List<LocationEntity> entities) {
        this.listener = listener;
        this.entities = entities;
    }

    @Override
    protected void onSuccess() {
        super.onSuccess();
        LocationSender.sendNextEntity(listener.context, listener.info,
                listener.settings, this, entities, listener.callback);
    }

    @Override
    protected void onError(byte error) {
        // A failure still moves on to the next entity. finishEntity has already cleared bits 512
        // and 1 on the failed one in the store.
        LocationSender.sendNextEntity(listener.context, listener.info,
                listener.settings, this, entities, listener.callback);
    }
}
