/*
 * Sends each broadcast the app reacts to, from the system and from other senders, and checks the
 * effect. The effects cover tracking switched on or off, texts and config uploads reaching a local
 * TrackerServer, and a chat notification. They also cover an alarm for the next command check, an
 * error toast, stored remote config and recorded provider changes. send() delivers each broadcast
 * and drains the main looper, so local effects can be asserted at once. Anything that crosses the
 * network is polled for in the server's log.
 */
package com.jalberix.wiatag.receivers;

import static android.content.Intent.*;
import static org.junit.Assert.*;
import static com.jalberix.wiatag.util.AppUtils.*;
import static com.jalberix.wiatag.util.preferences.Preferences.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;
import com.jalberix.stubs.TrackerServer;
import com.jalberix.testutil.Wait;
import com.jalberix.wiatag.ReceiverRegistrarKt;
import com.jalberix.wiatag.core.cache.LocationStore;
import com.jalberix.wiatag.service.LocationTrackingService;
import com.jalberix.wiatag.ui.MainActivity;
import com.movertis.localizador.R;
import java.time.Duration;
import java.util.zip.CRC32;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Prefixes for action and class names: W for those under the app's own package, L for
   * REGISTER_MESSAGES, STOP_SERVICE and START_SERVICE.
   */
  private static final String W = "com.jalberix.wiatag.";
  private static final String L = "com.movertis.localizador.";
  private TrackerServer server;

  @After
  public void stopServer() {
    // Only tests that called logIn() have a server to stop.
    if (server != null) server.stop();
  }

  private void send(Intent intent) {
    app.sendBroadcast(intent);
    // Robolectric queues receiver calls on the paused main looper; idling runs them, so the line
    // after send() sees their effect.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void send(String action, String extra, String value) {
    send(new Intent(action).putExtra(extra, value));
  }

  private void send(String action) {
    send(new Intent(action));
  }

  /**
   * Only starts the server and stores host, port and credentials; the login itself happens when a
   * receiver first connects.
   */
  private void logIn() throws Exception {
    server = new TrackerServer(0, 0).addUnit("u1", "pw").start();
    writeString(app, KEY_HOST, "localhost");
    writeString(app, KEY_PORT, "" + server.getPort());
    writeString(app, KEY_UNIT_ID, "u1");
    writeString(app, KEY_PASSWORD, "pw");
  }

  /**
   * Counts matching log lines instead of testing presence, so a duplicate upload breaks the checks
   * that expect exactly one or two.
   */
  private long count(String text) {
    return server.messages().stream().filter(m -> m.contains(text)).count();
  }

  private boolean tracking() {
    return isTrackingEnabled(app);
  }

  @Test
  public void mainShowsSavedUnitAndTracking() {
    writeString(app, KEY_UNIT_ID, "u1");
    // The unit id is read when the activity is set up. The tracking label then follows the
    // service: on while it exists, off after destroy.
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
    // Both are queued before the check, so one login delivers the locate command and the config,
    // whose upload is logged as a text param starting "cfg_".
    server.addCommand("u1", "locate").setConfig("u1", "{\"a\":\"1\"}");
    send(W + "ACTION_CHECK_TCP_COMMANDS");
    Wait.until(() -> count("ok: login") == 1 && count(" text config=cfg_") == 1);
    // The command reaches RemoteControlService in the server_tcp_command_extra extra.
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(W + "core.remote_control.RemoteControlService", started.getComponent().getClassName());
    assertEquals("locate", started.getStringExtra("server_tcp_command_extra"));
    // Asking for the config again uploads it a second time, so the count goes from 1 to 2.
    send(W + "ACTION_REQUEST_CONFIG_RECEIVE");
    Wait.until(() -> count(" text config=cfg_") == 2);
  }

  @Test
  public void textsFromOtherAppsAndGarminAreSent() throws Exception {
    logIn();
    send(L + "REGISTER_MESSAGES", "register_message_extra", "hello");
    send(W + "ACTION_GARMIN_COMMAND_RECEIVE", "garmin_text_extra", "sos");
    // Moves the main looper clock forward 31 seconds, so work the receivers posted with a delay
    // runs before the server log is polled.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
    Wait.until(() -> count("text text=hello") == 1 && count("text garmin=sos") == 1);
  }

  @Test
  public void chatMessageNotifiesAndScheduleSetsNextCheck() {
    send(W + "CHAT_MESSAGE_ACTION", "chat_message_extra", "hi");
    // get(0) relies on the chat message having posted the only notification in this fresh
    // application.
    Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
    assertEquals("hi", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    send(W + "ACTION_SCHEDULE_NEXT_CHECK");
    AlarmManager alarms = app.getSystemService(AlarmManager.class);
    // The alarm's PendingIntent wraps the ACTION_CHECK_TCP_COMMANDS broadcast, the same one that
    // triggers the login in the test above.
    assertEquals(W + "ACTION_CHECK_TCP_COMMANDS",
        shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getAction());
  }

  @Test
  public void powerBatteryAndOtherAppsSwitchTracking() {
    // Without work_while_charging and the registered power receiver, plugging in leaves tracking
    // off.
    send(ACTION_POWER_CONNECTED);
    assertFalse(tracking());
    writeString(app, "work_while_charging", "true");
    ReceiverRegistrarKt.registerPowerConnectionReceiver(app);
    send(ACTION_POWER_CONNECTED);
    assertTrue(tracking());
    send(ACTION_POWER_DISCONNECTED);
    assertFalse(tracking());
    ReceiverRegistrarKt.disablePowerConnectionReceiver(app);
    send(ACTION_POWER_CONNECTED);
    assertFalse(tracking());

    // BATTERY_OKAY brings tracking back only after BATTERY_LOW turned it off; while tracking is
    // already off, the pair changes nothing.
    send(ACTION_BATTERY_LOW);
    send(ACTION_BATTERY_OKAY);
    assertFalse(tracking());
    setTrackingEnabled(app, true);
    send(ACTION_BATTERY_LOW);
    assertFalse(tracking());
    send(ACTION_BATTERY_OKAY);
    assertTrue(tracking());

    send(L + "STOP_SERVICE");
    assertFalse(tracking());
    // Clears earlier starts, so the next started service is the one START_SERVICE caused, and its
    // work-time extra of 5 is forwarded.
    shadowOf(app).clearStartedServices();
    send(new Intent(L + "START_SERVICE").putExtra("service_work_time_min_extra", 5));
    assertTrue(tracking());
    assertEquals(5, shadowOf(app).getNextStartedService().getIntExtra("service_work_time_min_extra", 0));
  }

  @Test
  public void errorShownConfigAppliedAndProviderChangeStored() {
    send(W + "BG_ERROR", "error_extra", "No location provider");
    assertEquals("No location provider", ShadowToast.getTextOfLatestToast());

    String config = "{\"send_lbs\":\"false\"}";
    send(W + "REMOTE_CONFIG_RECEIVE", "config_extra", config);
    // The expected CRC32 is taken over the config's bytes in the default charset, which for this
    // ASCII text are the same as its UTF-8 bytes.
    CRC32 crc = new CRC32();
    crc.update(config.getBytes());
    assertFalse(getConnectionSettings(app).sendLbs);
    assertEquals(config, readString(app, KEY_CONFIG));
    assertEquals(crc.getValue(), getConnectionInfo(app).configCrc);

    LocationManager locations = app.getSystemService(LocationManager.class);
    // Switching both providers off and then GPS back on should leave two stored records in that
    // order.
    shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    send(LocationManager.PROVIDERS_CHANGED_ACTION);
    shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    send(LocationManager.PROVIDERS_CHANGED_ACTION);
    // The regex needs an ls value 0 before an ls value 1 in the unsent list's text; (?s) lets the
    // dots cross line breaks.
    Wait.until(() -> LocationStore.getInstance(app).getUnsent(-1).toString().matches("(?s).*ls\\W+0.*ls\\W+1.*"));
  }
}
