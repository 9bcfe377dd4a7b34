/*
 * Runs location tracking as an Android service that fixes the start, stop and idle handling here,
 * while subclasses supply connection setup, detection, connection info and settings through
 * abstract hooks. onCreate marks the service as running in a static flag and a shared preference,
 * registers the local receivers and queues a status event. Each start command then starts data
 * collection, connects for connect modes 0 and 1, and in service mode 2 schedules a three-minute
 * idle check. That check swaps data collection for MotionService when no recent fix exists or
 * recent fixes show no speed, and a motion broadcast swaps back. onDestroy undoes all of this and
 * records the stop.
 */
package com.jalberix.wiatag.core;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;

import com.jalberix.wiatag.core.cache.LocationListener;
import com.jalberix.wiatag.core.cache.LocationStore;
import com.jalberix.wiatag.core.connection.ConnectionInfo;
import com.jalberix.wiatag.core.connection.ConnectionReceiver;
import com.jalberix.wiatag.core.connection.ConnectionSettings;
import com.jalberix.wiatag.core.location_awareness.LocationAwarenessKeys;
import com.jalberix.wiatag.core.location_awareness.LocationAwarenessManager;
import com.jalberix.wiatag.core.location_awareness.LocationServicesReceiver;
import com.jalberix.wiatag.core.model.LocationEntity;
import com.jalberix.wiatag.core.motion_recognition.MotionService;
import com.jalberix.wiatag.core.util.NetworkUtils;
import com.jalberix.wiatag.core.util.ParamsSerializer;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TrackingService extends Service {
  public static Integer lastInteger;
  public static Pair<String, String> extraPair;
  public static LocationAwarenessManager locationAwarenessManager;
  public static boolean isTracking;
  /**
   * Set true in onCreate and false in onDestroy. It is volatile so isRunning sees the latest value
   * from any thread, but it is not persisted, unlike the preference read by isMustBeRunning.
   */
  private static volatile boolean isServiceRunning = false;
  /**
   * These modes are read at each start command. serviceMode 2 enables idle checks, connectMode 0
   * connects on every inserted row, and connectMode 1 connects once at start. All of them stay 0
   * unless something assigns them.
   */
  protected int serviceMode;
  protected int connectMode;
  protected int connectModeTimeout;
  protected int modeTimeout;
  protected int motionDetectors;
  protected int motionTimeout;
  protected int locationSource;
  private Logger logger = LoggerFactory.getLogger(TrackingService.class.getSimpleName());
  /**
   * Bound to the thread that creates the service; the idle-check runnable, timed stops and
   * listener-triggered connects are all posted here.
   */
  private Handler handler = new Handler();
  private LocationServicesReceiver locationServicesReceiver;
  private BroadcastReceiver motionReceiver;
  /**
   * A connectivity change retries sending only when the subclass reports a failed attempt, the
   * network is up and connect mode is 0 or 1; other modes ignore the event.
   */
  private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Boolean isThereFailedSendingAttempt = hasFailedSendingAttempt();
      logger.info("Network changed -> isThereFailedSendingAttempt " + isThereFailedSendingAttempt);
      if (isThereFailedSendingAttempt && NetworkUtils.isConnected(getApplicationContext())) {
        switch (connectMode) {
          case 0:
          case 1:
            logger.info("Network connected -> send earlier failed to send messages");
            // Connect mode and timeout are added to the received connectivity intent, which is
            // then passed on to ConnectionReceiver.
            intent.putExtras(createConnectIntent());
            ConnectionReceiver.start(getApplicationContext(), intent);
            break;
          default:
            break;
        }
      }
    }
  };
  private TrackingBinder binder = new TrackingBinder();
  private boolean isRestored = false;
  private boolean isNetworkReceiverRegistered = false;
  /**
   * Subscribed to the store only in connect mode 0, so every successfully inserted row triggers a
   * connect.
   */
  private LocationListener locationListener = new LocationListener() {
    @Override
    public void onInserted(final LocationEntity entity) {
      // onInserted runs on whichever thread inserted the row, usually the store's executor, so
      // posting moves the connect onto this service's handler thread.
      handler.post(new Runnable() {
        @Override
        public void run() {
          logger.info("Received new location at continuous connection mode with entity " + entity.toString());
          ConnectionReceiver.start(getApplicationContext(), createConnectIntent());
        }
      });
    }
  };
  // Enters smart idle mode when there is no recent position or all recent positions have zero speed
  private Runnable idleCheckRunnable = new Runnable() {
    @Override
    public void run() {
      logger.info("mCheckForIdleRunnable");
      // The store answers on its executor thread, so this callback, and any enterSmartIdleMode it
      // calls, runs there rather than on the handler thread.
      LocationStore.getInstance(getApplicationContext()).getLastLocationAsync(new LocationStore.LocationCallback() {
        @Override
        public void onLocation(LocationEntity entity) {
          // With a limit of 180000 ms, a last fix taken 200000 ms ago enters idle mode directly,
          // while one taken 100000 ms ago goes on to the speed check below.
          if (entity == null || System.currentTimeMillis() - entity.getDeviceTime() >= 180000L) {
            logger.info("mCheckForIdleRunnable noNewPosition");
            enterSmartIdleMode();
          } else {
            LocationStore.getInstance(getApplicationContext()).fetchSinceAsync(180000L, new LocationStore.LocationListCallback() {
              @Override
              public void onLocations(ArrayList<LocationEntity> entities) {
                // An empty window leaves the mode unchanged. Rows without a location never count
                // as movement, so speeds of 0.0 and 0.0 enter idle mode, while 0.0 and 1.2 keep
                // collecting.
                if (entities.size() > 0) {
                  boolean zeroSpeed = true;
                  for (LocationEntity locationEntity : entities) {
                    if (locationEntity.getLocation() != null && locationEntity.getLocation().getSpeed() > 0) {
                      zeroSpeed = false;
                      break;
                    }
                  }
                  if (zeroSpeed) {
                    logger.info("mCheckForIdleRunnable zeroSpeed");
                    enterSmartIdleMode();
                  }
                }
              }
            });
          }
        }
      });
      // Runs at once, before the asynchronous lookups finish, so the next check is already queued;
      // if idle mode is entered, stopCheckingForIdle in enterSmartIdleMode removes it again.
      startCheckingForIdle();
    }
  };

  /**
   * The context is not consulted; the answer reflects only this process's static flag.
   */
  public static boolean isRunning(Context context) {
    return isServiceRunning;
  }

  /**
   * Reads the preference written with commit in onCreate and onDestroy, so it stays true if the
   * process ends without onDestroy running.
   */
  public static boolean isMustBeRunning(Context context) {
    return context.getSharedPreferences(TrackingService.class.getSimpleName(), MODE_PRIVATE)
            .getBoolean("is_service_must_be_running", false);
  }

  /**
   * A global broadcast that carries only the action; it is always sent after isServiceRunning
   * changes, so a receiver calling isRunning sees the new state.
   */
  private void sendStatusBroadcast() {
    Intent intent = new Intent();
    intent.setAction("action_update_service_status");
    sendBroadcast(intent);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    logger.info("onCreate");
    isServiceRunning = true;
    getSharedPreferences(TrackingService.class.getSimpleName(), MODE_PRIVATE).edit().putBoolean("is_service_must_be_running", true).commit();
    sendStatusBroadcast();
    setupConnection();

    // The local receiver must exist before onStartCommand sends action_start through
    // startDataCollection, otherwise that broadcast would find no receiver.
    registerLocationServices();
    registerMotionReceiver();
    // Opens the store on the executor thread as well; the next line opens it on this thread
    // anyway, and getInstance is synchronized, so only one store is created.
    LocationStore.writeExecutor.execute(new Runnable() {
      @Override
      public void run() {
        LocationStore.getInstance(getApplicationContext());
      }
    });
    // Records service-on status 1; insertStatusEvent queues the row only when status sending is
    // enabled.
    LocationStore.getInstance(this).insertStatusEvent(null, null, 1, getConnectionSettings().isStatusSendingEnabled());
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    super.onStartCommand(intent, flags, startId);
    logger.info("onStartCommand");
    // Every start command reruns these hooks and startServiceMode, so each of them must tolerate
    // being called more than once.
    onServiceStart();
    startDetection();

    startServiceMode();

    // Work time is given in minutes: an extra of 5 stops the service after 5 * 60 * 1000 = 300000
    // ms. Later commands do not cancel stops that were posted earlier.
    if (intent != null && intent.getIntExtra("service_work_time_min_extra", 0) > 0) {
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          stopSelf();
        }
      }, intent.getIntExtra("service_work_time_min_extra", 0) * 60 * 1000);
    }

    // Registered once per instance, however many start commands arrive.
    if (!isNetworkReceiverRegistered) {
      registerReceiver(networkReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
      isNetworkReceiverRegistered = true;
    }

    // The restore status event (cr = 1) is recorded at most once per service instance, and only
    // when the start intent carries the restore key.
    if (!isRestored && intent != null && intent.hasExtra("is_service_restored_key")) {
      isRestored = true;
      LocationStore.getInstance(this).insertStatusEvent(null, true, null, getConnectionSettings().isStatusSendingEnabled());
    }

    // Asks the system to restart the service after a kill and resend the last intent, so the
    // work-time and restore extras arrive again.
    return START_REDELIVER_INTENT;
  }

  private void startServiceMode() {
    logger.info("Start service mode");
    startDataCollection();
    startConnection();

    // Only service mode 2 schedules idle checks; other modes collect and connect without ever
    // entering smart idle mode.
    switch (serviceMode) {
      case 2:
        startCheckingForIdle();
        break;
      default:
        break;
    }
  }

  @Override
  public void onDestroy() {
    isServiceRunning = false;
    getSharedPreferences(TrackingService.class.getSimpleName(), MODE_PRIVATE).edit().putBoolean("is_service_must_be_running", false).commit();

    // The network receiver is registered only in onStartCommand, so this call can throw when no
    // start command arrived; the exception is printed and teardown continues.
    try {
      unregisterReceiver(networkReceiver);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    // Local receivers are removed first, so a motion broadcast that arrives during the rest of
    // teardown no longer runs exitSmartIdleMode.
    unregisterLocationServices();
    unregisterMotionReceiver();
    stopCheckingForIdle();
    stopMotionService();
    stopDataCollection();
    stopConnection();
    onServiceStop();
    stopForeground(true);
    logger.info("onDestroy");
    sendStatusBroadcast();
    // Records service-on status 0; like the event in onCreate, it is stored only when status
    // sending is enabled.
    LocationStore.getInstance(this).insertStatusEvent(null, null, 0, getConnectionSettings().isStatusSendingEnabled());
    super.onDestroy();
  }

  protected abstract void onMotionOccurred(String motionKey);

  protected abstract boolean hasFailedSendingAttempt();

  protected abstract void onServiceStart();

  protected abstract void setupConnection();

  protected abstract void startDetection();

  protected abstract ConnectionInfo getConnectionInfo();

  protected abstract ConnectionSettings getConnectionSettings();

  protected abstract void onServiceStop();

  /**
   * An explicit intent for ConnectionReceiver. Mode and timeout are read at call time, so a
   * changed mode applies to the next connect.
   */
  private Intent createConnectIntent() {
    Intent intent = new Intent(getApplicationContext(), ConnectionReceiver.class);
    intent.putExtra("key_connect_mode", connectMode);
    intent.putExtra("key_connect_mode_timeout", connectModeTimeout);
    return intent;
  }

  /**
   * Mode 1 connects once here, and mode 0 also subscribes locationListener; any other mode starts
   * no connection. addListener ignores duplicates, so repeated start commands keep a single
   * subscription.
   */
  private void startConnection() {
    Intent intent = createConnectIntent();
    switch (connectMode) {
      case 1:
        ConnectionReceiver.start(getApplicationContext(), intent);
        break;
      case 0:
        ConnectionReceiver.start(getApplicationContext(), intent);
        LocationStore.getInstance(getApplicationContext()).addListener(locationListener);
        break;
      default:
        break;
    }
  }

  private void stopConnection() {
    // Removing the listener is harmless when it was never added, as in connect mode 1.
    LocationStore.getInstance(getApplicationContext()).removeListener(locationListener);
    ConnectionReceiver.stop(getApplicationContext());
  }

  private void startDataCollection() {
    // Sent system-wide but delivered only to receivers that hold the
    // RECEIVE_DATA_COLLECTION_EVENTS permission.
    sendBroadcast(new Intent("com.jalberix.wiatag.START_DATA_COLLECTION"), "com.jalberix.wiatag.RECEIVE_DATA_COLLECTION_EVENTS");
    Intent intentLocationAwareness = new Intent();
    intentLocationAwareness.setAction("action_start");
    intentLocationAwareness.putExtra("key_service_mode", serviceMode);
    intentLocationAwareness.putExtra("key_service_mode_timeout", modeTimeout);
    intentLocationAwareness.putExtra("key_location_source", locationSource);
    byte[] serializedSettings = ParamsSerializer.serialize(getConnectionSettings());
    intentLocationAwareness.putExtra(LocationAwarenessKeys.SETTINGS_KEY, serializedSettings);
    // A local broadcast handled by locationServicesReceiver, which onCreate registers for
    // action_start; the settings travel as serialized bytes under SETTINGS_KEY.
    LocalBroadcastManager.getInstance(this).sendBroadcast(intentLocationAwareness);
  }

  private void stopDataCollection() {
    sendBroadcast(new Intent("com.jalberix.wiatag.STOP_DATA_COLLECTION"), "com.jalberix.wiatag.RECEIVE_DATA_COLLECTION_EVENTS");
    // Stopping calls the receiver directly instead of broadcasting; onCreate assigns
    // locationServicesReceiver before any start command can lead here.
    locationServicesReceiver.stopLocationServices(this);
  }

  private void startMotionService() {
    // Motion detectors and timeout come from the protected fields at call time.
    Intent motionServiceIntent = new Intent(this, MotionService.class);
    motionServiceIntent.putExtra("key_motion_detectors", motionDetectors);
    motionServiceIntent.putExtra("key_motion_timeout", motionTimeout);
    startService(motionServiceIntent);
  }

  private void stopMotionService() {
    stopService(new Intent(this, MotionService.class));
  }

  private void registerLocationServices() {
    locationServicesReceiver = new LocationServicesReceiver();
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("action_start");
    LocalBroadcastManager.getInstance(this).registerReceiver(locationServicesReceiver, intentFilter);
  }

  private void unregisterLocationServices() {
    if (locationServicesReceiver != null) {
      LocalBroadcastManager.getInstance(this).unregisterReceiver(locationServicesReceiver);
    }
  }

  private void registerMotionReceiver() {
    motionReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Every motion broadcast runs exitSmartIdleMode, whether or not the service is idle, so
        // data collection is started again and the idle timer restarts from zero.
        onMotionOccurred(intent.getStringExtra("motion_key"));
        logger.info("mMotionReceiver ACTION_MOTION_OCCURRED");
        exitSmartIdleMode();
      }
    };
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("action_motion_occurred");
    // In-process only: MotionService sends it through the same LocalBroadcastManager.
    LocalBroadcastManager.getInstance(this).registerReceiver(motionReceiver, intentFilter);
  }

  private void unregisterMotionReceiver() {
    if (motionReceiver != null) {
      LocalBroadcastManager.getInstance(this).unregisterReceiver(motionReceiver);
    }
  }

  private void startCheckingForIdle() {
    logger.info("startCheckingForIdle");
    // Replaces any pending check with one 180000 ms (3 minutes) ahead, so repeated starts keep a
    // single chain.
    handler.removeCallbacks(idleCheckRunnable);
    handler.postDelayed(idleCheckRunnable, 180000L);
  }

  private void stopCheckingForIdle() {
    logger.info("stopCheckingForIdle");
    handler.removeCallbacks(idleCheckRunnable);
  }

  /**
   * Reached from the store's executor thread through idleCheckRunnable. Stopping the idle chain
   * means no further checks run until exitSmartIdleMode restarts it.
   */
  private void enterSmartIdleMode() {
    logger.info("enterSmartIdleMode");
    startMotionService();
    stopDataCollection();
    stopCheckingForIdle();
  }

  /**
   * startDataCollection resends action_start with the current modes and settings, and the idle
   * timer starts a fresh 180000 ms wait.
   */
  private void exitSmartIdleMode() {
    logger.info("exitSmartIdleMode");
    startDataCollection();
    stopMotionService();
    startCheckingForIdle();
  }

  /**
   * Returned by onBind so bound clients reach the subclass's connection info and settings;
   * isContinuousMode is true only for connect mode 0, where every inserted row triggers a connect.
   */
  public class TrackingBinder extends Binder {
    public ConnectionInfo getConnectionInfo() {
      return TrackingService.this.getConnectionInfo();
    }

    public ConnectionSettings getConnectionSettings() {
      return TrackingService.this.getConnectionSettings();
    }

    public boolean isContinuousMode() {
      return connectMode == 0;
    }
  }
}
