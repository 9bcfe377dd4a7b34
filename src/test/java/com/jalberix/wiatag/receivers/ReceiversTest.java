package com.jalberix.wiatag.receivers;

import static android.content.Context.LOCATION_SERVICE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;
import com.jalberix.stubs.TrackerServer;
import com.jalberix.testutil.Wait;
import com.jalberix.wiatag.ReceiverRegistrarKtKt;
import com.jalberix.wiatag.core.cache.LocationStore;
import com.jalberix.wiatag.service.LocationTrackingService;
import com.jalberix.wiatag.ui.MainActivity;
import com.jalberix.wiatag.util.AppUtils;
import com.jalberix.wiatag.util.preferences.Preferences;
import com.movertis.localizador.R;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private TrackerServer server;

  @After
  public void stopServer() {
    if (server != null) server.stop();
  }

  private void send(String action, String extra, Object value) {
    Intent intent = new Intent(action);
    if (value instanceof Integer) intent.putExtra(extra, (Integer) value);
    else if (extra != null) intent.putExtra(extra, (String) value);
    app.sendBroadcast(intent);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void send(String action) {
    send(action, null, null);
  }

  private void logIn() throws Exception {
    server = new TrackerServer(0, 0).addUnit("u1", "pw").start();
    Preferences.writeString(app, Preferences.KEY_HOST, "localhost");
    Preferences.writeString(app, Preferences.KEY_PORT, "" + server.getPort());
    Preferences.writeString(app, Preferences.KEY_UNIT_ID, "u1");
    Preferences.writeString(app, Preferences.KEY_PASSWORD, "pw");
  }

  private long count(String text) {
    return server.messages().stream().filter(m -> m.contains(text)).count();
  }

  private boolean tracking() {
    return AppUtils.isTrackingEnabled(app);
  }

  @Test
  public void mainShowsSavedUnitAndTracking() {
    Preferences.writeString(app, Preferences.KEY_UNIT_ID, "u1");
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    TextView state = activity.findViewById(R.id.main_tracking);
    assertEquals("Unit: u1", ((TextView) activity.findViewById(R.id.main_unit)).getText().toString());
    assertEquals(app.getString(R.string.main_tracking_off), state.getText().toString());
    ServiceController<LocationTrackingService> service = Robolectric.buildService(LocationTrackingService.class).create();
    Wait.until(() -> state.getText().equals(app.getString(R.string.main_tracking_on)));
    service.destroy();
    Wait.until(() -> state.getText().equals(app.getString(R.string.main_tracking_off)));
  }

  @Test
  public void checkLogsInThenCommandAndConfigUploadsFollow() throws Exception {
    logIn();
    server.addCommand("u1", "locate").setConfig("u1", "{\"a\":\"1\"}");
    send("com.jalberix.wiatag.ACTION_CHECK_TCP_COMMANDS");
    Wait.until(() -> count("ok: login") == 1 && count(" text config=cfg_") == 1);
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals("com.jalberix.wiatag.core.remote_control.RemoteControlService", started.getComponent().getClassName());
    assertEquals("locate", started.getStringExtra("server_tcp_command_extra"));
    assertEquals("u1", AppUtils.getConnectionInfo(app).unitId);
    send("com.jalberix.wiatag.ACTION_REQUEST_CONFIG_RECEIVE");
    Wait.until(() -> count(" text config=cfg_") == 2);
  }

  @Test
  public void textsFromOtherAppsAndGarminAreSent() throws Exception {
    logIn();
    send("com.movertis.localizador.REGISTER_MESSAGES", "register_message_extra", "hello");
    send("com.jalberix.wiatag.ACTION_GARMIN_COMMAND_RECEIVE", "garmin_text_extra", "sos");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
    Wait.until(() -> count("text text=hello") == 1 && count("text garmin=sos") == 1);
  }

  @Test
  public void chatMessageNotifiesAndScheduleSetsNextCheck() {
    send("com.jalberix.wiatag.CHAT_MESSAGE_ACTION", "chat_message_extra", "hi");
    Notification n = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
    assertEquals("hi", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    send("com.jalberix.wiatag.ACTION_SCHEDULE_NEXT_CHECK");
    AlarmManager alarms = app.getSystemService(AlarmManager.class);
    assertEquals("com.jalberix.wiatag.ACTION_CHECK_TCP_COMMANDS",
        shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getAction());
  }

  @Test
  public void powerBatteryAndOtherAppsSwitchTracking() {
    // Android 8+ delivers no power broadcasts to manifest receivers; Robolectric would.
    List<BroadcastReceiver> fromManifest = new ArrayList<>();
    shadowOf(app).getRegisteredReceivers().forEach(w -> fromManifest.add(w.broadcastReceiver));
    fromManifest.stream().filter(r -> r instanceof PowerConnectionReceiver).forEach(app::unregisterReceiver);
    send(Intent.ACTION_POWER_CONNECTED);
    assertFalse(tracking());
    Preferences.writeString(app, "work_while_charging", "true");
    ReceiverRegistrarKtKt.registerPowerConnectionReceiver(app);
    send(Intent.ACTION_POWER_CONNECTED);
    assertTrue(tracking());
    send(Intent.ACTION_POWER_DISCONNECTED);
    assertFalse(tracking());
    ReceiverRegistrarKtKt.disablePowerConnectionReceiver(app);
    send(Intent.ACTION_POWER_CONNECTED);
    assertFalse(tracking());

    send(Intent.ACTION_BATTERY_LOW);
    send(Intent.ACTION_BATTERY_OKAY);
    assertFalse(tracking());
    AppUtils.setTrackingEnabled(app, true);
    send(Intent.ACTION_BATTERY_LOW);
    assertFalse(tracking());
    send(Intent.ACTION_BATTERY_OKAY);
    assertTrue(tracking());

    send("com.movertis.localizador.STOP_SERVICE");
    assertFalse(tracking());
    shadowOf(app).clearStartedServices();
    send("com.movertis.localizador.START_SERVICE", "service_work_time_min_extra", 5);
    assertTrue(tracking());
    assertEquals(5, shadowOf(app).getNextStartedService().getIntExtra("service_work_time_min_extra", 0));
  }

  @Test
  public void errorShownConfigAppliedAndProviderChangeStored() {
    send("com.jalberix.wiatag.BG_ERROR", "error_extra", "No location provider");
    assertEquals("No location provider", ShadowToast.getTextOfLatestToast());

    String config = "{\"send_lbs\":\"false\"}";
    send("com.jalberix.wiatag.REMOTE_CONFIG_RECEIVE", "config_extra", config);
    CRC32 crc = new CRC32();
    crc.update(config.getBytes());
    assertFalse(AppUtils.getConnectionSettings(app).sendLbs);
    assertEquals(config, Preferences.readString(app, Preferences.KEY_CONFIG));
    assertEquals(crc.getValue(), AppUtils.getConnectionInfo(app).configCrc);

    LocationManager locations = (LocationManager) app.getSystemService(LOCATION_SERVICE);
    shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    send(LocationManager.PROVIDERS_CHANGED_ACTION);
    shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    send(LocationManager.PROVIDERS_CHANGED_ACTION);
    Wait.until(() -> LocationStore.getInstance(app).getUnsent(-1).toString().matches("(?s).*ls\\W+0.*ls\\W+1.*"));
  }
}
