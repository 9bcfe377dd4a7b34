package com.jalberix.wiatag.core.connection;

import java.util.List;

/**
 * Advances the photo batch after each entity, whatever the outcome.
 */
class ImageBatchCallback extends EntityCallback {
    final ImageBatchLocationListener listener;
    final List localList;

    ImageBatchCallback(ImageBatchLocationListener listener, List list) {
        super();
        this.listener = listener;
        this.localList = list;
    }

    @Override
    protected void onSuccess() {
        super.onSuccess();
        LocationSender.sendNextEntity(listener.context, listener.info,
                listener.settings, this, this.localList, listener.callback);
    }

    @Override
    protected void onError(byte b) {
        // A failed photo does not stop the batch, so the final onSuccess fires even if some sends
        // failed.
        LocationSender.sendNextEntity(listener.context, listener.info,
                listener.settings, this, this.localList, listener.callback);
    }
}
