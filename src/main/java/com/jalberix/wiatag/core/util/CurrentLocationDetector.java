/*
 * Asks every enabled location provider for updates, reports the first fix that arrives, and falls
 * back to the newest cached fix. detect hands start to the main thread, so the listener, the
 * timeout and finish all run there and share manager, callback and done without locking. finish
 * runs at most once per instance: it cancels the timeout and the updates, then calls back.
 */
package com.jalberix.wiatag.core.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gets one current fix: the first update from any enabled provider within TIMEOUT_MS, otherwise
 * the freshest last known fix, otherwise null. The callback runs once, on the main thread.
 */
public class CurrentLocationDetector {
    public static final long TIMEOUT_MS = 30000;
    private static final Logger LOG = LoggerFactory.getLogger(CurrentLocationDetector.class.getSimpleName());

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationManager manager;
    private Callback callback;
    /**
     * Never reset, so each instance delivers at most one result.
     */
    private boolean done;

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            finish(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            finish(lastKnown());
        }
    };

    public void detect(Context context, Callback callback) {
        this.callback = callback;
        manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        handler.post(new Runnable() {
            @Override
            public void run() {
                start();
            }
        });
    }

    private void start() {
        boolean requested = false;
        if (manager != null) {
            for (String provider : manager.getProviders(true)) {
                try {
                    // Zero minimum time and distance ask for every update, and the updates arrive
                    // on the main looper.
                    manager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
                    requested = true;
                } catch (RuntimeException e) {
                    LOG.warn("no updates from " + provider + ": " + e);
                }
            }
        }
        // When no provider accepted the request there is nothing to wait for, so the cached fix is
        // reported at once.
        if (requested) {
            handler.postDelayed(timeout, TIMEOUT_MS);
        } else {
            finish(lastKnown());
        }
    }

    private Location lastKnown() {
        Location best = null;
        if (manager != null) {
            for (String provider : manager.getProviders(true)) {
                try {
                    Location location = manager.getLastKnownLocation(provider);
                    // Keeps the fix with the latest time: a GPS fix at 1000 and a network fix at
                    // 2000 give the network fix; with no cached fix at all, the result is null.
                    if (location != null && (best == null || location.getTime() > best.getTime())) {
                        best = location;
                    }
                } catch (RuntimeException e) {
                    LOG.warn("no last location from " + provider + ": " + e);
                }
            }
        }
        return best;
    }

    private void finish(Location location) {
        // Guards against an update arriving after the timeout has fired, or the timeout firing
        // after an update.
        if (done) {
            return;
        }
        done = true;
        // Removing the timeout and the updates before calling back keeps the listener from firing
        // again.
        handler.removeCallbacks(timeout);
        if (manager != null) {
            manager.removeUpdates(listener);
        }
        callback.onCurrentLocation(location);
    }

    public interface Callback {
        void onCurrentLocation(Location location);
    }
}
