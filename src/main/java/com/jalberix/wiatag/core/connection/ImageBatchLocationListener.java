/*
 * Turns one location fix into a batch of stored photo entities, one per file, all sharing that
 * location. Each entity is inserted into LocationStore before any sending starts. The list is then
 * handed to LocationSender.sendNextEntity, which sends the entities one at a time through an
 * ImageBatchCallback that keeps this listener for its context, connection info, settings and final
 * callback.
 */
package com.jalberix.wiatag.core.connection;

import android.content.Context;
import android.location.Location;

import com.jalberix.wiatag.core.cache.LocationStore;
import com.jalberix.wiatag.core.model.LocationEntity;
import com.jalberix.wiatag.core.util.CurrentLocationDetector;
import com.jalberix.wiatag.core.util.NetworkUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

final class ImageBatchLocationListener implements CurrentLocationDetector.Callback {
    final List<File> files;
    final Context context;
    final ConnectionSettings settings;
    final boolean delayedSend;
    final ConnectionInfo info;
    final EntityCallback callback;

    ImageBatchLocationListener(List<File> files, Context context, ConnectionSettings settings, boolean delayedSend, ConnectionInfo info, EntityCallback callback) {
        this.files = files;
        this.context = context;
        this.settings = settings;
        this.delayedSend = delayedSend;
        this.info = info;
        this.callback = callback;
    }

    @Override
    public void onCurrentLocation(Location location) {
        List<LocationEntity> entities = new ArrayList<>();
        for (File file : files) {
            // Each file gets its own entity and timestamp. The location starts as null and is set
            // below from the single shared fix, which may itself be null.
            LocationEntity entity = new LocationEntity(null, System.currentTimeMillis(),
                    NetworkUtils.getBatteryLevel(context), NetworkUtils.getLbsData(context),
                    settings.status, settings.statusId, -1);
            // With bit 8 set, buildPacket keeps this device time instead of the fix time. Bit 1024
            // is added only for delayed sends.
            entity.addFlags(8);
            if (delayedSend) {
                entity.addFlags(1024);
            }
            entity.setImage(file);
            entity.setLocation(location);

            // 513 is bits 512 | 1, the bits finishEntity later clears or keeps depending on the
            // send result.
            entity.addFlags(513);
            LocationStore.getInstance(context).insertLocation(entity);
            entities.add(entity);
        }
        // The same batchCallback object is reused for every entity; sendNextEntity overwrites its
        // entity field and removes items from this list as it goes.
        ImageBatchCallback batchCallback = new ImageBatchCallback(this, entities);
        LocationSender.sendNextEntity(context, info, settings, batchCallback,
                entities, callback);
    }
}
