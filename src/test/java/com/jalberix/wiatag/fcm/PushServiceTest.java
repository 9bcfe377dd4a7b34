/*
 * Hands PushService Firebase data messages, then runs the RemoteControlService that the push
 * started, and checks the outcome. A "start" push turns tracking on, and nothing starts when no
 * flag is set. A bare push with chat enabled logs in and picks up a pending server command, a JSON
 * object is applied as config, and "locate" sends a position. Tests that talk to the network call
 * serve() first, so the service reaches a local TrackerServer as unit u1.
 */
package com.jalberix.wiatag.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.firebase.messaging.RemoteMessage;
import com.jalberix.stubs.TrackerServer;
import com.jalberix.testutil.Wait;
import com.jalberix.wiatag.core.remote_control.RemoteControlService;
import com.jalberix.wiatag.core.util.RestoreRunningServiceReceiver;
import com.jalberix.wiatag.util.AppUtils;
import com.jalberix.wiatag.util.preferences.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Every push must broadcast to RestoreRunningServiceReceiver, whatever its payload. The returned
   * intent is the next service start the app requested, or null when the push started none.
   */
  private Intent push(String msg) {
    Robolectric.buildService(PushService.class).create().get()
        .onMessageReceived(new RemoteMessage.Builder("x").addData("msg", msg).build());
    assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.getComponent() != null
        && i.getComponent().getClassName().equals(RestoreRunningServiceReceiver.class.getName())));
    return shadowOf(app).getNextStartedService();
  }

  /**
   * The intent must target RemoteControlService; the controller then runs onCreate and one
   * onStartCommand with start id 1 on that intent.
   */
  private ServiceController<RemoteControlService> run(Intent intent) {
    assertEquals(RemoteControlService.class.getName(), intent.getComponent().getClassName());
    return Robolectric.buildService(RemoteControlService.class, intent).create().startCommand(0, 1);
  }

  @Test
  public void pushedStartTurnsTrackingOn() {
    // Robolectric gives each test fresh preferences, so remote control stays off unless this flag
    // is written, as bothDisabledStartsNothing relies on.
    Preferences.writeString(app, "enable_remote_control", "true");
    ServiceController<RemoteControlService> service = run(push("{\"p\":\"start\"}"));
    assertTrue(AppUtils.isTrackingEnabled(app));
    // After acting on the command, the service stops itself instead of staying alive.
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
  }

  @Test
  public void bothDisabledStartsNothing() {
    assertNull(push("{\"p\":\"start\"}"));
  }

  /**
   * Port 0 lets the system pick a free port; getPort() reports the bound one, and that is the port
   * stored for the app.
   */
  private TrackerServer serve(String pendingCommand) throws Exception {
    TrackerServer server = new TrackerServer(0, 0).addUnit("u1", "pw").addCommand("u1", pendingCommand).start();
    Preferences.writeString(app, Preferences.KEY_HOST, "localhost");
    Preferences.writeString(app, Preferences.KEY_PORT, String.valueOf(server.getPort()));
    Preferences.writeString(app, Preferences.KEY_UNIT_ID, "u1");
    Preferences.writeString(app, Preferences.KEY_PASSWORD, "pw");
    return server;
  }

  @Test
  public void withoutCommandLogsInAndGetsPendingCommand() throws Exception {
    TrackerServer server = serve("stop");
    try {
      Preferences.writeString(app, Preferences.KEY_CHAT_IS_ENABLED, "true");
      // The message has no "p" value, yet with chat enabled the service still logs in, and the
      // server hands over the queued "stop" after the login.
      run(push("{}"));
      Wait.until(() -> {
        // peek leaves the intent queued, so polling does not consume a start that has not matched
        // yet.
        Intent next = shadowOf(app).peekNextStartedService();
        return next != null && "stop".equals(next.getStringExtra("server_tcp_command_extra"));
      });
    } finally {
      server.stop();
    }
  }

  @Test
  public void pushedConfigIsAppliedAndLocateSendsPosition() throws Exception {
    TrackerServer server = serve("none");
    try {
      Preferences.writeString(app, "enable_remote_control", "true");
      shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
      // A "p" that is a JSON object is treated as config: its send_lbs value shows up in
      // preferences.
      run(push("{\"p\":{\"send_lbs\":\"false\"}}"));
      Wait.until(() -> "false".equals(Preferences.readString(app, "send_lbs")));
      // With fine location granted above, the locate push makes the app take the simulated GPS
      // position and send it; the server logs its latitude as lat=52.5.
      run(push("{\"p\":\"locate\"}"));
      Location fix = new Location(LocationManager.GPS_PROVIDER);
      fix.setLatitude(52.5);
      fix.setLongitude(13.4);
      fix.setTime(System.currentTimeMillis());
      shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
      Wait.until(() -> server.messages().stream().anyMatch(m -> m.contains("lat=52.5")));
    } finally {
      server.stop();
    }
  }
}
