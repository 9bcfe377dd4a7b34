/*
 * Robolectric tests for LocationStore, for turning stored parameters into protocol message fields,
 * and for CurrentLocationDetector. reset runs before and after each test: it waits for work queued
 * on the store's write executor, then clears the store's singleton field by reflection so the next
 * getInstance builds a fresh store. put creates and inserts an entity whose latitude and time both
 * equal the given time, or with no location when time is 0, and leaves the store in the store
 * field.
 */
package com.jalberix.wiatag.core;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.util.Pair;

import com.jalberix.wiatag.core.cache.LocationListener;
import com.jalberix.wiatag.core.cache.LocationStore;
import com.jalberix.wiatag.core.model.LocationEntity;
import com.jalberix.wiatag.core.protocol.MessageBuilder;
import com.jalberix.wiatag.core.util.CurrentLocationDetector;
import com.jalberix.wiatag.core.util.NetworkUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Consumer;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final long now = System.currentTimeMillis();
  private final List<Object> got = new ArrayList<>();
  private LocationStore store;

  @Before
  @After
  public void reset() throws Exception {
    // App.onCreate opens the store on the write executor: let that finish first.
    await(f -> LocationStore.writeExecutor.execute(() -> f.complete(null)));
    // The wait comes first, so queued work has finished before the reference is dropped.
    Field f = LocationStore.class.getDeclaredField("instance");
    f.setAccessible(true);
    f.set(null, null);
  }

  private LocationEntity put(long time, long deviceTime, int flags) {
    Location l = new Location("gps");
    l.setLatitude(time);
    l.setTime(time);
    // A time of 0 inserts an entity with no location.
    LocationEntity e = new LocationEntity(time > 0 ? l : null, deviceTime, 50, null, null, -1, 1);
    e.setFlags(flags);
    store = LocationStore.getInstance(app);
    store.insertLocation(e);
    return e;
  }

  /**
   * Turns a callback-style call into a blocking one: the call completes the future, and get fails
   * with TimeoutException after 5 s.
   */
  private static <T> T await(Consumer<CompletableFuture<T>> call) throws Exception {
    CompletableFuture<T> f = new CompletableFuture<>();
    call.accept(f);
    return f.get(5, TimeUnit.SECONDS);
  }

  /**
   * Ids are joined without separators, so "134" means ids 1, 3 and 4; this is readable only while
   * ids stay single-digit.
   */
  private static String ids(List<LocationEntity> list) {
    String s = "";
    for (LocationEntity e : list) s += e.getId();
    return s;
  }

  @Test
  public void storedEventGivesItsParamsToTheMessage() {
    store = LocationStore.getInstance(app);
    LocationEntity e = new LocationEntity(null, now, 80, null, Pair.create("st", "busy"), 3, -1);
    e.addIntParameter("n", -7);
    e.addTextParameter("t", "12");
    e.addBinaryParameter("b", new byte[]{0, -1, 65});
    store.insertLocation(e);
    LocationEntity read = store.getById(e.getId());
    MessageBuilder builder = new MessageBuilder() {
      public MessageBuilder addIntParam(String n, int v) { got.add(n + ":" + v); return this; }
      public MessageBuilder addTextParam(String n, String v) { got.add(n + "=" + v); return this; }
      public MessageBuilder addBinaryParam(String n, byte[] v) { got.add(n + Arrays.toString(v)); return this; }
    };
    // Statuses go in before params, which fixes the expected order: the status pair and its id
    // first, then the int, text and binary params in insert order.
    NetworkUtils.addJsonParameters(read.getStatusesJson(), builder);
    NetworkUtils.addJsonParameters(read.getParamsJson(), builder);
    // Each value keeps its kind through the store: the int stays -7, "12" stays text, and the
    // bytes come back unchanged.
    assertEquals("[st=busy, status_id:3, n:-7, t=12, b[0, -1, 65]]", got.toString());
  }

  @Test
  public void storeCallsDoWhatTheySay() throws Exception {
    LocationListener listener = new LocationListener() {
      public void onInserted(LocationEntity e) { got.add("i" + e.getId()); }
      public void onUpdated(LocationEntity e) { got.add("u" + e.getId()); }
    };
    // Added twice, yet each event is recorded once in got, so adding the same listener again has
    // no effect.
    LocationStore.getInstance(app).addListener(listener);
    LocationStore.getInstance(app).addListener(listener);
    // Ids follow insert order: 1 is a (time 2, flags 6), 2 has time 3 and bit 1, 3 has no
    // location, and 4 has time 1.
    LocationEntity a = put(2, now - 240000, 2 | 4);
    put(3, now - 180000, 2 | 1);
    put(0, now - 120000, 8 | 16);
    put(1, now - 60000, 2 | 128);
    // Id 2 is expected, though id 4 was inserted last, because id 2 carries the largest location
    // time, 3.
    assertEquals(2, store.getLastLocation().getId());
    // Id 2, the only row with bit 1 set, is the only one left out; rows come back in insert order.
    assertEquals("134", ids(store.getUnsent(-1)));
    assertEquals("1", ids(store.getUnsent(1)));
    // Device times are 240, 180, 120 and 60 s before now. Strictly earlier than now - 60000 leaves
    // ids 1–3, and the expected "13" also drops id 2, the row with bit 1.
    assertEquals("13", ids(await(f -> store.fetchBeforeDeviceTimeAsync(now - 60000, 5, f::complete))));
    // With a limit of 1 the single row is id 3, the later of the two, not id 1.
    assertEquals("3", ids(await(f -> store.fetchBeforeDeviceTimeAsync(now - 60000, 1, f::complete))));
    // 150000 acts as a span back from now: ids 3 and 4 (120 s and 60 s ago) fall inside it, id 2
    // at 180 s does not.
    assertEquals("34", ids(await(f -> store.fetchSinceAsync(150000, f::complete))));
    // 513 sets bits 1 and 512, so a's flags go from 6 to 519 before the update.
    a.addFlags(513);
    store.updateFlags(Collections.singletonList(a));
    // Four inserts and a single update event, u1, for the one entity passed to updateFlags.
    assertEquals("[i1, i2, i3, i4, u1]", got.toString());
    store.clearPendingFlags();
    // Id 1 ends at 6, a's original 2|4: the 513 added above is gone.
    assertEquals(6, store.getById(1).getFlags());
    // clearAll is async and signals through its callback; afterwards id 1 is gone.
    await(f -> store.clearAll(() -> f.complete(null)));
    assertNull(store.getById(1));
  }

  @Test
  public void deletesOldSentRowsButTheLast() {
    // Three rows, 31 days old, with flags 1, 0, 1, get ids 1, 2 and 3.
    for (int flags : new int[]{1, 0, 1}) put(1, now - 31 * 86400000L, flags);
    store.deleteOutdated();
    // Id 1, old and with bit 1, is deleted, while id 3, equally old and with bit 1, stays because
    // it is the newest row.
    assertNull(store.getById(1));
    assertEquals(3, store.getById(3).getId());
  }

  @Test
  public void storesTheFirstStatusOnlyWhenSent() throws Exception {
    store = LocationStore.getInstance(app);
    // Each stored row keeps only the first non-null of the three values, a boolean as 1: (5, true,
    // 1) gives {"ls":5}, (null, true, null) gives {"cr":1}, (null, null, 0) gives {"s_on":0}. The
    // last call, with false at the end, stores nothing.
    store.insertStatusEvent(5, true, 1, true);
    store.insertStatusEvent(null, true, null, true);
    store.insertStatusEvent(null, null, 0, true);
    store.insertStatusEvent(7, null, null, false);
    List<LocationEntity> rows = await(f -> store.getUnsentAsync(f::complete));
    for (LocationEntity e : rows) {
      got.add(e.getParamsJson() + e.getFlags() + e.getLocation());
    }
    // Every stored row has flags 8 and no location.
    assertEquals("[{\"ls\":5}8null, {\"cr\":1}8null, {\"s_on\":0}8null]", got.toString());
  }

  @Test
  public void upgradesVersions5To7() throws Exception {
    // Extra columns of each older schema: version 5 none, 6 adds params_json, and 7 also battery,
    // image and column_statuses_json.
    String[] more = {"", ",params_json", ",params_json,battery,image,column_statuses_json"};
    for (int v = 5; v <= 7; v++) {
      // Drops the previous iteration's store before its database file is replaced.
      reset();
      app.deleteDatabase("wiatag.db");
      SQLiteDatabase db = app.openOrCreateDatabase("wiatag.db", 0, null);
      db.execSQL("CREATE TABLE locations (_id INTEGER PRIMARY KEY AUTOINCREMENT, provider, lbs, time,"
              + "device_time, lat, lon, altitude, speed, bearing, accuracy, flags" + more[v - 5] + ")");
      // One old row with flags 0; in version 7 it also gets an image.
      db.execSQL("INSERT INTO locations (lat, flags) VALUES (1, 0)");
      if (v == 7) db.execSQL("UPDATE locations SET image='p.jpg'");
      db.setVersion(v);
      db.close();
      // The first getInstance inside put opens the old file and upgrades it; the new entity takes
      // id 2.
      LocationEntity e = put(1, 1, 0);
      // Expected flags of the old row after the upgrade: 2 from version 5, 0 from 6, and 1024 from
      // 7, where it has an image.
      assertEquals(new int[]{2, 0, 1024}[v - 5], store.getById(1).getFlags());
      // The new row reads back mock location 1, the value put passes in last, after every upgrade.
      assertEquals(1, store.getById(e.getId()).getMockLocation());
    }
  }

  @Test
  public void detectorAnswersOnceWithNullOrAFix() {
    // The first detector gets no fix, so once TIMEOUT_MS passes it answers null.
    new CurrentLocationDetector().detect(app, got::add);
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(CurrentLocationDetector.TIMEOUT_MS));
    // The second detector starts listening; the simulated fix below is its answer.
    new CurrentLocationDetector().detect(app, got::add);
    shadowOf(getMainLooper()).idle();
    Location fix = new Location("gps");
    fix.setLatitude(3);
    shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
    shadowOf(getMainLooper()).idle();
    // Exactly two answers: the first detector does not answer again when the later fix arrives.
    assertEquals(2, got.size());
    assertNull(got.get(0));
    assertEquals(3, ((Location) got.get(1)).getLatitude(), 0);
  }
}
