/*
 * Whatever broadcast arrives, it restarts the service only when TrackingService reports that it
 * must run but is not running. The class to start comes from the application object, which must
 * implement ServiceClassProvider or the cast fails, and the start is marked with a restored flag.
 */
package com.jalberix.wiatag.core.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalberix.wiatag.core.ServiceClassProvider;
import com.jalberix.wiatag.core.TrackingService;

/**
 * Starts the application's tracking service again when it should run but its process lost it.
 */
public class RestoreRunningServiceReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    if (TrackingService.isMustBeRunning(context) && !TrackingService.isRunning(context)) {
      Intent serviceIntent = new Intent(context,
              ((ServiceClassProvider) context.getApplicationContext()).getServiceClass());
      serviceIntent.putExtra("is_service_restored_key", true);
      ServiceLauncher.startService(context, serviceIntent);
    }
  }
}
