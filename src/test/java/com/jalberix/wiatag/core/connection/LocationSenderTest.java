/*
 * End-to-end tests of LocationSender against TrackerServer, a local server started fresh for each
 * test on a free port with unit "7" and password "pw". Cb records what the sender reports, either
 * a code from onSuccess or onError or the reply packet, and tests poll it with Wait because sends
 * complete asynchronously. setUp also clears the LocationStore singleton so no test sees rows
 * stored by another. The error tests pin the codes: 1 for no network, 3 when nothing listens, 4
 * when the server never answers, 5 for an unknown unit and 6 for a wrong password.
 */
package com.jalberix.wiatag.core.connection;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import com.jalberix.stubs.TrackerServer;
import com.jalberix.testutil.Wait;
import com.jalberix.wiatag.core.cache.LocationStore;
import com.jalberix.wiatag.core.model.LocationEntity;
import com.jalberix.wiatag.core.protocol.Packet;
import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.zip.CRC32;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationSenderTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private TrackerServer server;

  private static class Cb extends EntityCallback {
    Integer code;
    Packet packet;
    /**
     * Success is 0, so any non-null code means the send has ended one way or the other.
     */
    protected void onSuccess() { code = 0; }
    protected void onError(byte error) { code = (int) error; }
    protected void onResponse(Packet p) { packet = p; }
  }

  @Before
  public void setUp() throws Exception {
    Field f = LocationStore.class.getDeclaredField("instance");
    f.setAccessible(true);
    f.set(null, null);
    server = new TrackerServer(0, 0).addUnit("7", "pw").start();
  }

  @After
  public void tearDown() {
    server.stop();
  }

  private ConnectionInfo info(int port, String uid, String password) {
    // Only host, port, unit and password vary between tests; the other fields stay fixed.
    return new ConnectionInfo("localhost", port, uid, password, false, false, 0);
  }

  @Test
  public void loginHandsOverCommandsThenResultAndCrc() {
    // Before login, the server holds a config and one pending command for unit 7.
    server.setConfig("7", "config").addCommand("7", "locate");
    Cb cb = new Cb();
    LocationSender.sendPacket(app, info(server.getPort(), "7", "pw"), cb);
    Wait.until(() -> cb.packet != null);
    assertEquals(Packet.Result.Success, cb.packet.getResult());
    assertEquals(3565825916L, cb.packet.getCrc());
    List<String> sent = new ArrayList<>();
    for (Intent i : shadowOf(app).getBroadcastIntents()) {
      sent.add(i.getAction() + " " + i.getStringExtra("server_tcp_command_extra"));
    }
    // The command broadcast must come before ACTION_REMOTE_CRC_DIFFERENT, which carries no command
    // extra and so prints as "null".
    int command = sent.indexOf("com.jalberix.wiatag.NEW_TCP_COMMAND locate");
    assertTrue(sent.toString(), command >= 0 && command < sent.indexOf("com.jalberix.wiatag.ACTION_REMOTE_CRC_DIFFERENT null"));
  }

  @Test
  public void storedEntitiesAreSentAndMarkedSent() {
    Location l = new Location("gps");
    l.setLatitude(52.5);
    l.setLongitude(13.4);
    LocationEntity e = new LocationEntity(l, 0, 80, null, null, -1, -1);
    e.addTextParameter("nfc", "tag");
    LocationStore.getInstance(app).insertLocation(e);
    Cb cb = new Cb();
    LocationSender.sendEntityOnly(app, info(server.getPort(), "7", "pw"), new ConnectionSettings(), cb);
    Wait.until(() -> cb.code != null);
    assertEquals(0, (int) cb.code);
    // After a successful send, the stored row is no longer in the unsent list.
    assertTrue(LocationStore.getInstance(app).getUnsent(-1).isEmpty());
    // The second logged message must hold the latitude and the nfc text parameter; the message
    // itself serves as the assert's failure text.
    assertTrue(server.messages().get(1), server.messages().get(1).matches(".* lat=52.5 .* text nfc=tag"));
  }

  @Test
  public void remoteControlState() {
    Cb cb = new Cb();
    // true turns remote_control on and false turns chat off; both parts carry the package name,
    // the "smart" event id and the "tok" token.
    LocationSender.sendRemoteControlState(app, true, false, info(server.getPort(), "7", "pw"), "smart", cb, "tok");
    Wait.until(() -> cb.packet != null);
    assertEquals(Packet.Result.Success, cb.packet.getResult());
    String p = " package=" + app.getPackageName() + " device_event_id=smart push_token=tok;";
    assertTrue(server.messages().contains("unit 7 ok: remote control remote_control=on" + p + " chat=off" + p));
  }

  @Test
  public void connectModeOneRepeatsUntilStop() {
    // Connect mode 1 with a 30 s timeout; "other" checks which extras get carried over.
    ConnectionReceiver.start(app, new Intent("x").putExtra("key_connect_mode", 1)
        .putExtra("key_connect_mode_timeout", 30).putExtra("other", 1));
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
    ConnectionReceiver.stop(app);
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(60));
    List<Intent> sent = new ArrayList<>();
    for (Intent i : shadowOf(app).getBroadcastIntents()) {
      if (i.getAction().equals(ConnectionReceiver.ACTION) && app.getPackageName().equals(i.getPackage())) {
        sent.add(i);
      }
    }
    // Two broadcasts, both within the first 30 s; the 60 s after stop adds none.
    assertEquals(2, sent.size());
    // The repeated broadcast carries two extras, not all three of the start intent.
    assertEquals(2, sent.get(1).getExtras().size());
  }

  @Test
  public void photosAndEventsArriveWholeAndEndSent() throws Exception {
    // 3000 seeded random bytes; their CRC32 is computed here to match against the server's log
    // line.
    byte[] bytes = new byte[3000];
    new Random(1).nextBytes(bytes);
    File photo = new File(app.getCacheDir(), "p.jpg");
    Files.write(photo.toPath(), bytes);
    CRC32 crc = new CRC32();
    crc.update(bytes);
    ConnectionInfo info = info(server.getPort(), "7", "pw");
    ConnectionSettings settings = new ConnectionSettings();
    List<Cb> cbs = Arrays.asList(new Cb(), new Cb(), new Cb(), new Cb(), new Cb());
    // Five sends run at once: one photo, the same photo twice, a QR event, an NFC event and a
    // location request.
    LocationSender.sendPhoto(false, app, photo, info, settings, cbs.get(0));
    LocationSender.sendPhotos(true, app, Arrays.asList(photo, photo), info, settings, cbs.get(1));
    LocationSender.sendQrEvent(app, info, settings, "q1", cbs.get(2));
    LocationSender.sendNfcEvent(app, info, settings, "n1", cbs.get(3));
    LocationSender.sendLocation(app, info, settings, cbs.get(4));
    // Granting location and then simulating a fix supplies the position that sendLocation answers
    // with.
    shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
    shadowOf(getMainLooper()).idle();
    Location fix = new Location("gps");
    fix.setLatitude(1.5);
    shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
    Wait.until(() -> cbs.stream().allMatch(cb -> cb.code != null) && server.messages().size() == 7);
    cbs.forEach(cb -> assertEquals(0, (int) cb.code));
    // Three photo messages: one from sendPhoto and two from sendPhotos, each with all 3000 bytes
    // and the CRC32 in hex.
    String photoLine = "binary p.jpg=3000 bytes crc32=" + Long.toHexString(crc.getValue());
    assertEquals(3, server.messages().stream().filter(m -> m.endsWith(photoLine)).count());
    assertTrue(server.messages().stream().anyMatch(m -> m.endsWith("text qr=q1")));
    assertTrue(server.messages().stream().anyMatch(m -> m.endsWith("text nfc=n1")));
    assertTrue(server.messages().stream().anyMatch(m -> m.contains("flags=priority")));
    // None of the five sends leaves an unsent row behind in the store.
    assertTrue(LocationStore.getInstance(app).getUnsent(-1).isEmpty());
  }

  /**
   * Sends one entity without a location and returns the error code; every caller expects a
   * failure, and the entity must not gain bit 1.
   */
  private int send(ConnectionInfo info) {
    Cb cb = new Cb();
    LocationEntity e = new LocationEntity(null, 0, -1, null, null, -1, -1);
    LocationSender.sendEntityAtLocation(e, app, info, new ConnectionSettings(), cb);
    Wait.until(() -> cb.code != null);
    assertFalse(e.hasFlags(1));
    return cb.code;
  }

  @Test
  public void noNetwork() {
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    assertEquals(1, send(info(server.getPort(), "7", "pw")));
  }

  @Test
  public void nothingListening() throws Exception {
    // Binding port 0 and closing at once gives a port with nothing listening on it.
    ServerSocket s = new ServerSocket(0);
    s.close();
    assertEquals(3, send(info(s.getLocalPort(), "7", "pw")));
  }

  @Test
  public void noReply() throws Exception {
    // The socket is bound but never answers, so the send waits until it times out;
    // try-with-resources closes it afterwards.
    try (ServerSocket silent = new ServerSocket(0)) {
      assertEquals(4, send(info(silent.getLocalPort(), "7", "pw")));
    }
  }

  @Test
  public void noSuchUnit() {
    // Unit "8" is not known to the server.
    assertEquals(5, send(info(server.getPort(), "8", "pw")));
  }

  @Test
  public void incorrectPassword() {
    assertEquals(6, send(info(server.getPort(), "7", "x")));
  }
}
