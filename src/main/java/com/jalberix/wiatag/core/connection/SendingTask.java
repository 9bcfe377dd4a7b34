/*
 * All work starts in the constructor, and the object itself keeps nothing. The store delivers the
 * unsent list asynchronously; the entities are marked and written back, and sending then begins on
 * the main thread through LocationSender. NextEntityCallback carries the shared list from one send
 * to the next and, on failure, removes the mark from the whole list.
 */
package com.jalberix.wiatag.core.connection;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jalberix.wiatag.core.cache.LocationStore;
import com.jalberix.wiatag.core.model.LocationEntity;

import java.util.ArrayList;

/**
 * Sends the store's unsent entities one at a time, in store order, and ends in the callback:
 * onSuccess when all went (at once when there were none), or onError with the first failure's
 * code, after which the rest stay unsent. The entities are marked 513 (sent, send under way)
 * before sending, so an overlapping task does not pick them up again. The two flags have no
 * effect; every caller passes false.
 */
public class SendingTask {

    public SendingTask(final Context context, final ConnectionInfo info, final ConnectionSettings settings,
                       boolean flag, boolean otherFlag, final EntityCallback callback) {
        final LocationStore store = LocationStore.getInstance(context);
        store.getUnsentAsync(new LocationStore.LocationListCallback() {
            @Override
            public void onLocations(final ArrayList<LocationEntity> entities) {
                for (LocationEntity entity : entities) {
                    // Changes the entity objects in the list itself, the same objects that are
                    // sent and, on error, unmarked again.
                    entity.addFlags(513);
                }
                // Written to the store before any send starts, so another task's query already
                // sees the mark.
                store.updateFlags(entities);
                // Whatever thread the store answers on, sending starts on the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        LocationSender.sendNextEntity(context, info, settings,
                                new NextEntityCallback(context, info, settings, entities, callback),
                                entities, callback);
                    }
                });
            }
        });
    }

    /**
     * One instance serves the whole run and passes the same list and outer callback to every
     * sendNextEntity call.
     */
    private static class NextEntityCallback extends EntityCallback {
        private final Context context;
        private final ConnectionInfo info;
        private final ConnectionSettings settings;
        private final ArrayList<LocationEntity> pending;
        private final EntityCallback callback;

        NextEntityCallback(Context context, ConnectionInfo info, ConnectionSettings settings,
                           ArrayList<LocationEntity> pending, EntityCallback callback) {
            this.context = context;
            this.info = info;
            this.settings = settings;
            this.pending = pending;
            this.callback = callback;
        }

        @Override
        protected void onSuccess() {
            // Each success asks for the next send with this same object as callback, so the chain
            // goes on entity by entity.
            LocationSender.sendNextEntity(context, info, settings, this, pending, callback);
        }

        @Override
        protected void onError(byte error) {
            // Unmarks every entity in the list, then writes the change so that a later task
            // selects them again.
            for (LocationEntity entity : pending) {
                entity.removeFlags(513);
            }
            LocationStore.getInstance(context).updateFlags(pending);
            // The caller gets the error code only after the unmarking has been handed to the
            // store.
            callback.onError(error);
        }
    }
}
