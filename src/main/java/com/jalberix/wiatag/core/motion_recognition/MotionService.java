/*
 * Watches the accelerometer while the service runs and sends an in-process broadcast when the
 * device moves. onStartCommand reads the timeout and the detector mask and registers the listener
 * once. onSensorChanged compares each reading with gravity and rate-limits broadcasts through
 * lastMotionTime. onDestroy unregisters the listener.
 */
package com.jalberix.wiatag.core.motion_recognition;

import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches the detectors in key_motion_detectors (bit 1: accelerometer) and broadcasts
 * action_motion_occurred in-process (LocalBroadcastManager) with the detector in motion_key, at
 * most once every key_motion_timeout seconds.
 */
public class MotionService extends Service implements SensorEventListener {
  /**
   * Acceleration, in m/s^2, away from gravity that counts as motion.
   */
  private static final float THRESHOLD = 1.5f;
  private Logger logger = LoggerFactory.getLogger(MotionService.class.getSimpleName());
  private SensorManager sensorManager;
  private long motionTimeoutMs;
  /**
   * -1 means no motion has been broadcast yet, so the first reading over the threshold is always
   * sent.
   */
  private long lastMotionTime = -1;

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The timeout extra is in seconds, so 30 becomes 30000 ms; when it is missing it is 0, and
    // every reading over the threshold is broadcast.
    motionTimeoutMs = intent.getIntExtra("key_motion_timeout", 0) * 1000L;
    int detectors = intent.getIntExtra("key_motion_detectors", 1);
    // Registers only on the first start that asks for the accelerometer; later starts still update
    // motionTimeoutMs. If the sensor is missing, sensorManager stays set, so the sensor isn't
    // looked up again.
    if (sensorManager == null && (detectors & 1) != 0) {
      sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
      Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
      if (accelerometer == null) {
        logger.warn("no accelerometer");
      } else {
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
      }
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    float x = event.values[0], y = event.values[1], z = event.values[2];
    // Size of the reading minus gravity, taken without sign: (0, 0, 9.81) gives about 0, which is
    // no motion; (0, 0, 12) gives about 2.19, which is above THRESHOLD.
    double acceleration = Math.abs(Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH);
    // elapsedRealtime is monotonic, so changes to the wall clock don't shift the rate limit.
    long now = SystemClock.elapsedRealtime();
    if (acceleration > THRESHOLD && (lastMotionTime < 0 || now - lastMotionTime >= motionTimeoutMs)) {
      lastMotionTime = now;
      logger.info("motion " + acceleration);
      Intent intent = new Intent("action_motion_occurred");
      intent.putExtra("motion_key", "accelerometer");
      LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
  }

  @Override
  public void onDestroy() {
    // Null when the accelerometer bit was never set, in which case nothing was registered.
    if (sensorManager != null) {
      sensorManager.unregisterListener(this);
    }
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
