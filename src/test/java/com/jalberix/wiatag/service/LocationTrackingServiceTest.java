/*
 * Runs LocationTrackingService against a local TrackerServer with simulated GPS positions,
 * sensors, network state and a virtual main-looper clock. It covers the modes written to KEY_MODE:
 * 0 sends each position at once, and 1 sends on start and then after a 300-second wait. Mode 2
 * drops location updates while nothing moves and resumes on motion. Every test starts with fresh
 * singletons, a server holding unit u with password p, and fine location granted. tearDown
 * destroys the service unless a test already did.
 */
package com.jalberix.wiatag.service;

import android.app.Application;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.jalberix.stubs.TrackerServer;
import com.jalberix.testutil.Wait;
import com.jalberix.wiatag.core.cache.LocationStore;
import com.jalberix.wiatag.core.motion_recognition.MotionService;
import com.jalberix.wiatag.core.util.RestoreRunningServiceReceiver;
import com.jalberix.wiatag.util.preferences.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.time.Duration;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationTrackingServiceTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private TrackerServer server;
  private ServiceController<LocationTrackingService> service;

  @Before
  public void setUp() throws Exception {
    // Singletons that would keep an earlier test's application.
    for (Field field : new Field[]{LocationStore.class.getDeclaredField("instance"),
            LocalBroadcastManager.class.getDeclaredField("mInstance")}) {
      // setAccessible lets set() write the field whatever its declared access; the null target
      // works because both fields are static.
      field.setAccessible(true);
      field.set(null, null);
    }
    server = new TrackerServer(0, 0).addUnit("u", "p").start();
    Preferences.writeString(app, Preferences.KEY_HOST, "localhost");
    Preferences.writeString(app, Preferences.KEY_PORT, "" + server.getPort());
    Preferences.writeString(app, Preferences.KEY_UNIT_ID, "u");
    Preferences.writeString(app, Preferences.KEY_PASSWORD, "p");
    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
  }

  @After
  public void tearDown() {
    if (service != null) service.destroy();
    server.stop();
  }

  /**
   * The mode goes into preferences before create(), so the service sees it from its first start;
   * the intent may be null.
   */
  private void start(String mode, Intent intent) {
    Preferences.writeString(app, Preferences.KEY_MODE, mode);
    service = Robolectric.buildService(LocationTrackingService.class, intent).create().startCommand(0, 1);
  }

  private void sent(String text) {
    // Searches the whole log joined by toString, so a match can come from any message.
    Wait.until(() -> server.messages().toString().contains(text));
  }

  private ShadowLocationManager locations() {
    return shadowOf((LocationManager) app.getSystemService(LocationManager.class));
  }

  /**
   * Longitude is fixed at 20, so callers vary only latitude. The wait ensures the position reached
   * LocationStore, and delta 0 demands the exact latitude back.
   */
  private void fix(double lat) {
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(lat);
    location.setLongitude(20);
    location.setTime(System.currentTimeMillis());
    locations().simulateLocation(location);
    Wait.until(() -> LocationStore.getInstance(app).getLastLocation() != null);
    assertEquals(lat, LocationStore.getInstance(app).getLastLocation().getLocation().getLatitude(), 0);
  }

  private void idle(int seconds) {
    // Advances the paused main looper's clock, running every delayed task that falls due within
    // that time.
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }

  @Test
  public void tracksAndSendsEachFix() {
    start("0", null);
    assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
    sent("int s_on=1");
    fix(54.5);
    sent("lat=54.5");
    service.destroy();
    // Cleared so tearDown does not destroy the service a second time.
    service = null;
    // After destroy, the stop shows up as s_on 0 among the entries LocationStore still holds as
    // unsent.
    Wait.until(() -> LocationStore.getInstance(app).getUnsent(-1).toString().contains("\"s_on\":0"));
  }

  @Test
  public void connectMode1SendsOnStartAndAfterTimeout() {
    start("1", null);
    sent("int s_on=1");
    fix(55.5);
    // In mode 1 the position is not sent at once; only the 300 seconds of clock time below bring
    // it to the server.
    assertFalse(server.messages().toString().contains("lat=55.5"));
    idle(300);
    sent("lat=55.5");
  }

  @Test
  public void networkBackSendsUnsent() {
    ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
    NetworkInfo network = connectivity.getActiveNetworkInfo();
    // With no active network at start, the s_on=1 record stays in LocationStore.
    shadowOf(connectivity).setActiveNetworkInfo(null);
    start("0", null);
    // A second start command must still leave exactly one connectivity receiver registered.
    service.startCommand(0, 2);
    assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).size());
    Wait.until(() -> !LocationStore.getInstance(app).getUnsent(-1).isEmpty());
    shadowOf(connectivity).setActiveNetworkInfo(network);
    // Restoring the network and broadcasting CONNECTIVITY_ACTION makes the service send what it
    // stored while offline.
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    sent("int s_on=1");
  }

  @Test
  public void smartModeIdlesAndMotionResumes() {
    SensorManager sensors = app.getSystemService(SensorManager.class);
    // An accelerometer is added so that MotionService, started later, has a sensor to listen to.
    Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    shadowOf(sensors).addSensor(accelerometer);
    start("2", null);
    sent("int s_on=1");
    assertEquals(1, locations().getLocationUpdateListeners().size());
    idle(180);
    // A one-element array lets the lambda keep the intent it takes from the queue. After 180
    // seconds, the location listener must be gone and MotionService started.
    Intent[] motion = new Intent[1];
    Wait.until(() -> locations().getLocationUpdateListeners().isEmpty()
            && (motion[0] = shadowOf(app).getNextStartedService()) != null);
    assertEquals(MotionService.class.getName(), motion[0].getComponent().getClassName());
    // The broadcast alone does not resume tracking; the listener list stays empty.
    app.sendBroadcast(new Intent("action_motion_occurred"));
    idle(1);
    assertTrue(locations().getLocationUpdateListeners().isEmpty());
    Robolectric.buildService(MotionService.class, motion[0]).create().startCommand(0, 1);
    // This event's magnitude is sqrt(0² + 4² + 14²) ≈ 14.6 m/s², well above gravity's 9.81, and it
    // brings the location listener back.
    shadowOf(sensors).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 4, 14}).build());
    Wait.until(() -> locations().getLocationUpdateListeners().size() == 1);
  }

  @Test
  public void workTimeStopsService() {
    // A work time of 1 minute makes the service stop itself once 60 seconds of clock time have
    // passed.
    start("0", new Intent().putExtra("service_work_time_min_extra", 1));
    idle(60);
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
  }

  @Test
  public void restoreRestartsAndStoresCrash() {
    // With this flag set in the TrackingService preferences, the restore receiver restarts
    // LocationTrackingService; commit() writes it before the broadcast.
    app.getSharedPreferences("TrackingService", 0).edit().putBoolean("is_service_must_be_running", true).commit();
    app.sendBroadcast(new Intent(app, RestoreRunningServiceReceiver.class));
    shadowOf(getMainLooper()).idle();
    Intent restart = shadowOf(app).getNextStartedService();
    assertEquals(LocationTrackingService.class.getName(), restart.getComponent().getClassName());
    service = Robolectric.buildService(LocationTrackingService.class, restart).create().startCommand(0, 1);
    // The restarted service reports cr=1 to the server.
    sent("int cr=1");
  }
}
