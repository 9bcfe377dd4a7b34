/*
 * Wraps the platform LocationManager with one fixed listener. start registers the listener for a
 * provider and interval, and stop removes it. Each location is turned into a LocationEntity
 * carrying device data and the current settings, then handed to the store. Callers keep the
 * instance so they can stop it later.
 */
package com.jalberix.wiatag.core.location_awareness;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.jalberix.wiatag.core.cache.LocationStore;
import com.jalberix.wiatag.core.connection.ConnectionSettings;
import com.jalberix.wiatag.core.model.LocationEntity;
import com.jalberix.wiatag.core.util.MockLocationChecker;
import com.jalberix.wiatag.core.util.NetworkUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one running request for location updates and stores each fix as a located entity (flag 2).
 */
public class LocationAwarenessManager {
  private Logger logger = LoggerFactory.getLogger(LocationAwarenessManager.class.getSimpleName());
  private final Context context;
  private final LocationManager locationManager;
  private final ConnectionSettings settings;
  /**
   * The same listener instance is used to register and to remove, so stop cancels exactly what
   * start asked for, and calling start again replaces the earlier request.
   */
  private final LocationListener listener = new LocationListener() {
    @Override
    public void onLocationChanged(Location location) {
      logger.info("onLocationChanged " + location);
      // Stamped with the time of receipt, not the location's own time. status and statusId are
      // read from settings for each location, so later changes to that object apply to the
      // following locations.
      LocationEntity entity = new LocationEntity(location, System.currentTimeMillis(),
              NetworkUtils.getBatteryLevel(context), NetworkUtils.getLbsData(context),
              settings.status, settings.statusId, MockLocationChecker.getMockState(context, location));
      // Marked before insertion, so the entity is stored already carrying flag 2.
      entity.addFlags(2);
      LocationStore.getInstance(context).insertLocationAsync(entity);
    }

    // Provider changes are ignored here; LocationServicesReceiver checks whether the provider is
    // enabled only when starting.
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

  public LocationAwarenessManager(Context context, LocationManager locationManager, ConnectionSettings settings) {
    this.context = context;
    this.locationManager = locationManager;
    this.settings = settings;
  }

  /**
   * Needs the location permission and a looper on the calling thread.
   */
  public void start(String provider, long intervalMs) {
    // A minimum distance of 0 delivers locations whether or not the device moved, spaced by about
    // intervalMs; an interval of 0 asks for them as often as the provider produces them. Updates
    // arrive on the calling thread's looper.
    locationManager.requestLocationUpdates(provider, intervalMs, 0, listener);
  }

  public void stop() {
    locationManager.removeUpdates(listener);
  }
}
