/*
 * Restarts location tracking each time it receives a broadcast. It first stops the manager held in
 * TrackingService, then picks the provider and checks the permission and the provider state. Only
 * then does it build a new LocationAwarenessManager from the settings bytes in the intent and
 * store it back in that static field. That field is the one handle shared across broadcasts,
 * because each broadcast is handled by a new receiver object.
 */
package com.jalberix.wiatag.core.location_awareness;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;

import com.jalberix.wiatag.core.TrackingService;
import com.jalberix.wiatag.core.util.ParamsSerializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * On action_start (re)starts location updates from key_location_source (0 GPS, 1 network) every
 * key_service_mode_timeout seconds; without the permission or the provider it broadcasts
 * com.jalberix.wiatag.BG_ERROR with the reason in "error_extra" instead.
 */
public class LocationServicesReceiver extends BroadcastReceiver {
  private Logger logger = LoggerFactory.getLogger(LocationServicesReceiver.class.getSimpleName());

  @Override
  public void onReceive(Context context, Intent intent) {
    // Stopping first means a failed check leaves no tracking running, and a successful one never
    // leaves two managers registered.
    stopLocationServices(context);
    // Any value other than 1, a missing extra included, selects GPS.
    String provider = intent.getIntExtra("key_location_source", 0) == 1
            ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
      sendError(context, "Location permission not granted");
    } else if (!locationManager.isProviderEnabled(provider)) {
      sendError(context, "Location provider " + provider + " is off");
    } else {
      // Keeps the application context, because the manager outlives this receiver call.
      LocationAwarenessManager manager = new LocationAwarenessManager(context.getApplicationContext(),
              locationManager, ParamsSerializer.deserialize(intent.getByteArrayExtra(LocationAwarenessKeys.SETTINGS_KEY)));
      // Seconds become milliseconds: 60 gives 60000, and a missing extra gives 0. onReceive
      // normally runs on the main thread, which supplies the looper that start needs.
      manager.start(provider, intent.getIntExtra("key_service_mode_timeout", 0) * 1000L);
      // Stored only after start returned, so the next broadcast or stopLocationServices can remove
      // this listener.
      TrackingService.locationAwarenessManager = manager;
    }
  }

  public void stopLocationServices(Context context) {
    if (TrackingService.locationAwarenessManager != null) {
      TrackingService.locationAwarenessManager.stop();
      TrackingService.locationAwarenessManager = null;
    }
  }

  /**
   * The reason is logged as well as broadcast under error_extra.
   */
  private void sendError(Context context, String error) {
    logger.warn(error);
    Intent intent = new Intent("com.jalberix.wiatag.BG_ERROR");
    intent.putExtra("error_extra", error);
    context.sendBroadcast(intent);
  }
}
