/*
 * Opens DeepLinkActivity with login links and config-link URLs and checks the result. Depending on
 * the link, that is the stored unit, mode and tracking state, or the packets the local
 * TrackerServer logs. Otherwise it is a started MainActivity, or the toast or dialog message the
 * activity closes with. Each open() replaces activity and accepts the first dialog. Later dialogs
 * are read with message() and answered with click().
 */
package com.jalberix.wiatag.ui.deeplink;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.jalberix.stubs.TrackerServer;
import com.jalberix.testutil.Wait;
import com.jalberix.wiatag.fcm.PushService;
import com.jalberix.wiatag.ui.MainActivity;
import com.jalberix.wiatag.util.AppUtils;
import com.jalberix.wiatag.util.preferences.Preferences;
import com.movertis.localizador.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkControllerTest {
  private TrackerServer server;
  private Activity activity;

  @Before
  public void setUp() throws Exception {
    server = new TrackerServer(0, 0).addUnit("u1", "pw").start();
  }

  @After
  public void tearDown() {
    server.stop();
  }

  private String link(String query) {
    // The query must begin with "&"; the link always carries the server's bound TCP port.
    return "localizador://login?host=tracker.example&port=" + server.getPort() + query;
  }

  private void open(String uri) {
    // setup() runs create, start and resume; idling the looper lets the first dialog show before
    // its positive button is clicked.
    activity = Robolectric.buildActivity(DeepLinkActivity.class,
        new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    click(BUTTON_POSITIVE);
  }

  private static AlertDialog dialog() {
    // Reads whichever dialog Robolectric recorded last, which may still be one from an earlier
    // open().
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  private static String message() {
    return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
  }

  private static void click(int button) {
    dialog().getButton(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void assertClosedWith(int message) {
    // A failure path finishes the activity and leaves its reason as the latest toast.
    Wait.until(activity::isFinishing);
    assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
  }

  private boolean serverGot(String text) {
    return server.messages().stream().anyMatch(m -> m.contains(text));
  }

  private void assertMainOpened() {
    // Peek first so waiting does not consume the intent; get then takes it for the class check.
    Wait.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
    assertEquals(MainActivity.class.getName(),
        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void linkLogsInAndOpensMainScreen() {
    // mode=1 is stored as KEY_MODE "1". The server must then log a data packet for u1 and a
    // first_start=1 value.
    open(link("&uid=u1&password=pw&mode=1"));
    assertMainOpened();
    assertEquals("u1", Preferences.readString(activity, Preferences.KEY_UNIT_ID));
    assertEquals("1", Preferences.readString(activity, Preferences.KEY_MODE));
    assertTrue(AppUtils.isTrackingEnabled(activity));
    Wait.until(() -> serverGot("unit u1 ok: data") && serverGot("first_start=1"));
  }

  @Test
  public void configLinkLogsInWithRemoteControlOrShowsMissingParams() {
    // The JSON carries connection, credentials and remoteControl "1", with the bound port so the
    // login reaches this server.
    server.addLink("cfg", "{\"host\":\"tracker.example\",\"port\":\"" + server.getPort()
        + "\",\"uid\":\"u1\",\"pass\":\"pw\",\"remoteControl\":\"1\"}");
    ShadowSettings.setCanDrawOverlays(true);
    // The token is stored before the link opens, so the remote-control packet can carry
    // push_token=tok9.
    Robolectric.buildService(PushService.class).create().get().onNewToken("tok9");
    open("https://tracker.example:" + server.getHttpPort() + "/l/cfg");
    Wait.until(() -> serverGot("remote control remote_control=on") && serverGot("push_token=tok9"));
    assertEquals("true", Preferences.readString(activity, "enable_remote_control"));
    // The permission request is answered by calling the LifecycleHandler fragment directly, with
    // request code 80 and empty arrays; only then does MainActivity open.
    assertTrue(shadowOf(activity).getNextStartedActivity().getAction().endsWith("REQUEST_PERMISSIONS"));
    activity.getFragmentManager().findFragmentByTag("LifecycleHandler")
        .onRequestPermissionsResult(80, new String[0], new int[0]);
    assertMainOpened();

    // An unknown link name gets a 404 from the server, and the activity shows the
    // not-enough-params message in a dialog instead of closing.
    open("https://tracker.example:" + server.getHttpPort() + "/l/none");
    Wait.until(() -> activity.getString(R.string.login_link_not_enough_params).equals(message()));
  }

  @Test
  public void plainHttpOrNonJsonConfigLinkLogsNothingIn() {
    server.addLink("cfg", "{\"uid\":\"u1\"}").addLink("page", "<html>error</html>");
    // A plain http config link is rejected without a request, which the final assertFalse checks
    // against the server's "http GET /l/cfg" log line.
    open("http://tracker.example:" + server.getHttpPort() + "/l/cfg");
    assertClosedWith(R.string.login_link_not_enough_params);
    // A page that is not JSON also leaves the login without parameters.
    open("https://tracker.example:" + server.getHttpPort() + "/l/page");
    Wait.until(() -> activity.getString(R.string.login_link_not_enough_params).equals(message()));
    assertFalse(serverGot("/l/cfg"));
  }

  @Test
  public void badLinksAndNoNetworkCloseWithMessage() {
    open(link("&password=pw"));
    assertClosedWith(R.string.login_link_not_enough_params);
    // Mode 7 closes with the invalid-mode message.
    open(link("&uid=u1&mode=7"));
    assertClosedWith(R.string.error_invalid_mode);
    ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    // With no active network, the next link closes with the no-network message.
    shadowOf(cm).setActiveNetworkInfo(null);
    open(link("&uid=u1&password=pw"));
    assertClosedWith(R.string.no_network_connection);
  }

  @Test
  public void savedUnitAsksFirstAndNoKeepsIt() {
    // A different unit already saved makes the activity ask before replacing it.
    Preferences.writeString(RuntimeEnvironment.getApplication(), Preferences.KEY_UNIT_ID, "old");
    open(link("&uid=u1&password=pw"));
    assertEquals(activity.getString(R.string.change_unit_alert), message());
    // Declining finishes the activity and leaves the saved unit untouched.
    click(BUTTON_NEGATIVE);
    assertTrue(activity.isFinishing());
    assertEquals("old", Preferences.readString(activity, Preferences.KEY_UNIT_ID));
  }

  @Test
  public void loginFailuresCloseWithMessage() throws Exception {
    // The server answers a wrong password with result 2 and an unknown unit with result 1, and
    // each maps to its own message.
    open(link("&uid=u1&password=bad"));
    assertClosedWith(R.string.error_incorrect_password);
    open(link("&uid=u2&password=pw"));
    assertClosedWith(R.string.error_no_such_unit);
    int port;
    // The socket closes when the try block ends, leaving a port nothing listens on, so the
    // connection attempt fails.
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    open("localizador://login?host=localhost&port=" + port + "&uid=u1");
    assertClosedWith(R.string.error_connection_failed);
  }
}
