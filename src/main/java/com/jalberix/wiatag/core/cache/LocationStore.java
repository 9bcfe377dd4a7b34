/*
 * Keeps location and status rows in the SQLite locations table behind a single process-wide
 * instance opened by getInstance. Most methods hold the instance lock. The Async variants queue
 * work on one shared single-thread executor, so queued inserts and reads run in submission order
 * and their callbacks arrive on that executor thread. Row state lives in bits of the flags column:
 * queries pick rows by masks such as 1, 2, 512 and 1268, and updateFlags writes changed flags
 * back. Registered listeners hear of each successful insert and each flag update.
 */
package com.jalberix.wiatag.core.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.jalberix.wiatag.core.model.LocationEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocationStore {
  /**
   * Public so other classes can order their work with the store's; with a single thread, a task
   * queued after an insert sees that row.
   */
  public static final Executor writeExecutor = Executors.newSingleThreadExecutor();
  /**
   * The projection for query-based reads; readEntity looks columns up by name, so their order here
   * does not matter.
   */
  private static final String[] columns = {"_id", "provider", "lbs", "time", "device_time", "lat", "lon",
          "altitude", "speed", "bearing", "accuracy", "params_json", "flags", "battery", "image",
          "column_statuses_json", "column_mock_location"};
  private static LocationStore instance;

  private SQLiteDatabase database;
  private List<LocationListener> listeners;
  private Logger logger = LoggerFactory.getLogger(LocationStore.class.getSimpleName());

  private LocationStore(Context context) {
    logger.warn("open");
    database = new LocationDbHelper(context).getWritableDatabase();
    listeners = new ArrayList<>();
  }

  /**
   * Synchronized on the class, so concurrent first calls create one instance. Only the application
   * context is kept, and the first caller's thread opens the database, runs any schema upgrade and
   * deletes outdated rows.
   */
  public static synchronized LocationStore getInstance(Context context) {
    if (instance == null) {
      instance = new LocationStore(context.getApplicationContext());
      instance.deleteOutdated();
    }
    return instance;
  }

  /**
   * Listeners are compared with equals, so registering the same one twice keeps a single entry.
   */
  public synchronized void addListener(LocationListener listener) {
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  public synchronized void removeListener(LocationListener listener) {
    listeners.remove(listener);
  }

  /**
   * @param lsStatusId not null - статус ls
   * @param crStatusId not null - статус cr
   * @param sOnStatusId   not null - статус s
   */
  public synchronized void insertStatusEvent(Integer lsStatusId, Boolean crStatusId, Integer sOnStatusId, boolean needSend) {
    // Only the first non-null status is recorded, checked in the order ls, cr, s_on; a crash
    // status of true is stored as 1 and false as 0.
    final long now = System.currentTimeMillis();
    final LocationEntity entity = new LocationEntity(null, now, -1, null, null, -1, -1);
    entity.setFlags(8);

    if (lsStatusId != null) {
      entity.addIntParameter("ls", lsStatusId);
      logger.info("Location Services Status = " + lsStatusId);
    } else if (crStatusId != null) {
      entity.addIntParameter("cr", crStatusId ? 1 : 0);
      logger.info("Crash Status = " + crStatusId);
    } else if (sOnStatusId != null) {
      entity.addIntParameter("s_on", sOnStatusId);
      logger.info("Service on Status = " + sOnStatusId + ", send to server = " + needSend);
    }

    // When needSend is false the event is only logged and never written; otherwise it is queued on
    // the executor.
    if (needSend)
      insertLocationAsync(entity);
  }

  /**
   * Runs on the caller's thread. Location columns are filled only when a location exists, so
   * status rows leave them NULL.
   */
  public synchronized void insertLocation(LocationEntity entity) {
    ContentValues values = new ContentValues();
    Location location = entity.getLocation();
    if (location != null) {
      values.put("provider", location.getProvider());
      values.put("time", location.getTime());
      values.put("lat", location.getLatitude());
      values.put("lon", location.getLongitude());
      values.put("altitude", location.getAltitude());
      values.put("speed", location.getSpeed());
      values.put("bearing", location.getBearing());
      values.put("accuracy", location.getAccuracy());
      // A value of -1 leaves the column NULL, and readEntity turns NULL back into -1.
      if (entity.getMockLocation() != -1) {
        values.put("column_mock_location", entity.getMockLocation());
      }
    }
    values.put("lbs", entity.getLbsData());
    values.put("device_time", entity.getDeviceTime());
    values.put("params_json", entity.getParamsJson());
    values.put("flags", entity.getFlags());
    values.put("battery", entity.getBattery());
    values.put("image", entity.getImage() == null ? null : entity.getImage().getAbsolutePath());
    values.put("column_statuses_json", entity.getStatusesJson() == null ? null : entity.getStatusesJson());

    final long id = database.insert("locations", null, values);

    // insert returns -1 on failure; the entity then gets no id and no listener is called.
    // Listeners run on the inserting thread while this store's lock is held.
    if (id != -1 && listeners != null) {
      entity.setId(id);
      for (LocationListener listener : listeners) {
        listener.onInserted(entity);
      }
    }
  }

  public synchronized void insertLocationAsync(final LocationEntity entity) {
    writeExecutor.execute(new Runnable() {
      @Override
      public void run() {
        insertLocation(entity);
      }
    });
  }

  public synchronized void getLastLocationAsync(final LocationCallback callback) {
    writeExecutor.execute(new Runnable() {
      @Override
      public void run() {
        callback.onLocation(getLastLocation());
      }
    });
  }

  /**
   * Only rows with bit 2 set are considered, newest by location time first; LIMIT 1 makes
   * moveToLast land on that single row, and null is returned when no row matches.
   */
  public synchronized LocationEntity getLastLocation() {
    Cursor cursor = database.query("locations",
            columns, "(flags&2)=2", null, null, null,
            "time DESC", "1");

    LocationEntity location = null;
    if (cursor.moveToLast()) {
      location = readEntity(cursor);
    }

    cursor.close();
    return location;
  }

  public void getUnsentAsync(LocationListCallback callback) {
    getUnsentAsync(-1, callback);
  }

  /**
   * A limit of -1 means no limit, as getUnsent reads it.
   */
  public void getUnsentAsync(final int limit, final LocationListCallback callback) {
    writeExecutor.execute(new Runnable() {
      @Override
      public void run() {
        callback.onLocations(getUnsent(limit));
      }
    });
  }

  public void fetchBeforeDeviceTimeAsync(final long deviceTime, final int limit, final LocationListCallback callback) {
    writeExecutor.execute(new Runnable() {
      @Override
      public void run() {
        callback.onLocations(fetchBeforeDeviceTime(deviceTime, limit));
      }
    });
  }

  /**
   * The inner query takes the newest limit rows by _id that have any bit of 1268 set and a
   * device_time before the given time, and the outer query puts them back in ascending order. For
   * example, matching ids 4, 7, 9 and 12 with limit 3 give 7, 9, 12.
   */
  private synchronized ArrayList<LocationEntity> fetchBeforeDeviceTime(long deviceTime, int limit) {
    ArrayList<LocationEntity> entities = new ArrayList<>();

    Cursor cursor = database.rawQuery(
            String.format(Locale.US,
                    "SELECT * FROM " +
                            "(SELECT * FROM locations WHERE (flags&%d)!=0 AND " +
                            "device_time < %d ORDER BY _id DESC LIMIT " + "?) ORDER BY _id",
                    1268,
                    deviceTime),
            new String[]{String.valueOf(limit)});

    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      LocationEntity entity = readEntity(cursor);
      entities.add(entity);
      cursor.moveToNext();
    }

    cursor.close();
    return entities;
  }

  public synchronized LocationEntity getById(long id) {
    final String query = "_id=" + id;
    Cursor cursor = database.query("locations", columns, query, null, null, null, null);

    LocationEntity entity = null;
    if (cursor.moveToFirst()) {
      entity = readEntity(cursor);
    }

    cursor.close();
    return entity;
  }

  public synchronized void deleteById(long id) {
    database.delete("locations", "_id=" + id, null);
  }

  /**
   * A row counts here when bit 1 of its flags is clear, so flags 6 is returned and 7 is not. No
   * ORDER BY is given, so row order is whatever SQLite returns.
   */
  public synchronized ArrayList<LocationEntity> getUnsent(int limit) {
    ArrayList<LocationEntity> entities = new ArrayList<>();

    Cursor cursor;
    if (limit != -1) {
      cursor = database.rawQuery(
              String.format(Locale.US,
                      "SELECT * FROM locations WHERE (flags&%d)=%d LIMIT ?",
                      1,
                      0),
              new String[]{String.valueOf(limit)});
    } else {
      cursor = database.rawQuery(
              String.format(Locale.US,
                      "SELECT * FROM locations WHERE (flags&%d)=%d",
                      1,
                      0),
              null);
    }

    // On an empty result isAfterLast is already true, so the loop is skipped and an empty list is
    // returned.
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      LocationEntity entity = readEntity(cursor);
      entities.add(entity);
      cursor.moveToNext();
    }

    cursor.close();
    return entities;
  }

  /**
   * The cutoff is computed when the task runs, not when it is queued. With since 180000 and a
   * current time of 1000000, rows with a device_time strictly above 820000 are kept.
   */
  public synchronized void fetchSinceAsync(final long since, final LocationListCallback callback) {
    writeExecutor.execute(new Runnable() {
      @Override
      public void run() {
        ArrayList<LocationEntity> locations = new ArrayList<>();

        Cursor cursor = database.rawQuery(
                "SELECT * FROM locations WHERE device_time > ?",
                new String[]{String.valueOf(System.currentTimeMillis() - since)});

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
          LocationEntity entity = readEntity(cursor);
          locations.add(entity);
          cursor.moveToNext();
        }

        cursor.close();
        callback.onLocations(locations);
      }
    });
  }

  /**
   * Writes only the flags column for each entity and counts down by the rows matched: three
   * entities of which two match leave 1, and a warning is logged. onUpdated is still sent for
   * every entity, matched or not.
   */
  public synchronized void updateFlags(List<LocationEntity> entities) {
    int totalInserted = entities.size();
    ContentValues values = new ContentValues();
    for (LocationEntity entity : entities) {
      final String where = "_id=" + entity.getId();

      values.clear();
      values.put("flags", entity.getFlags());
      totalInserted -= database.update("locations", values, where, null);

      for (LocationListener listener : listeners) {
        listener.onUpdated(entity);
      }
    }

    if (totalInserted != 0) {
      logger.warn("not all locations were updated: " + entities.size() + " " + totalInserted);
    }
  }

  /**
   * Both the delete and the callback run on the executor thread, after any work queued earlier.
   */
  public synchronized void clearAll(final ClearCallback callback) {
    writeExecutor.execute(new Runnable() {
      @Override
      public void run() {
        database.delete("locations", null, null);

        if (callback != null) {
          callback.onCleared();
        }
      }
    });
  }

  /**
   * Reads the row at the cursor's current position. NULL numeric columns read as 0, so a status
   * row comes back with battery 0 and coordinates 0.
   */
  private LocationEntity readEntity(Cursor cursor) {
    final Long entityId = cursor.getLong(cursor.getColumnIndex("_id"));
    final String provider = cursor.getString(cursor.getColumnIndex("provider"));
    byte[] lbsData = cursor.getBlob(cursor.getColumnIndex("lbs"));
    final Long time = cursor.getLong(cursor.getColumnIndex("time"));
    final Long deviceTime = cursor.getLong(cursor.getColumnIndex("device_time"));
    final Double lat = cursor.getDouble(cursor.getColumnIndex("lat"));
    final Double lon = cursor.getDouble(cursor.getColumnIndex("lon"));
    final Double altitude = cursor.getDouble(cursor.getColumnIndex("altitude"));
    final Float speed = cursor.getFloat(cursor.getColumnIndex("speed"));
    final Float bearing = cursor.getFloat(cursor.getColumnIndex("bearing"));
    final Float accuracy = cursor.getFloat(cursor.getColumnIndex("accuracy"));
    final Integer flags = cursor.getInt(cursor.getColumnIndex("flags"));
    final String paramsJson = cursor.getString(cursor.getColumnIndex("params_json"));
    final int battery = cursor.getInt(cursor.getColumnIndex("battery"));
    final String image = cursor.getString(cursor.getColumnIndex("image"));
    String statusesJson = cursor.getString(cursor.getColumnIndex("column_statuses_json"));
    int mockLocationAllowed = -1;

    try {
      // A missing column (index -1, where isNull answers true or throws) or a null one leaves -1.
      int mockIndex = cursor.getColumnIndex("column_mock_location");
      if (!cursor.isNull(mockIndex)) mockLocationAllowed = cursor.getInt(mockIndex);
    } catch (Exception ex) {
    }

    Location location = null;
    // A Location is rebuilt only when lat or lon is non-zero, so rows whose coordinates are both
    // 0, including status rows with NULL coordinates, come back without one.
    if (lat != 0.0 || lon != 0.0) {
      location = new Location(provider);
      location.setTime(time);
      location.setLatitude(lat);
      location.setLongitude(lon);
      location.setAltitude(altitude);
      location.setSpeed(speed);
      location.setBearing(bearing);
      location.setAccuracy(accuracy);
    }

    LocationEntity entity = new LocationEntity(entityId, location, deviceTime, flags, lbsData,
            paramsJson, battery, image == null ? null : new File(image),
            statusesJson, mockLocationAllowed);
    return entity;
  }

  public interface LocationCallback {
    public void onLocation(LocationEntity location);
  }

  public interface LocationListCallback {
    public void onLocations(ArrayList<LocationEntity> locations);
  }

  public interface ClearCallback {
    public void onCleared();
  }

  /**
   * Runs on the caller's thread. Rows with bit 512 set lose bits 512 and 1 (513 = 512 | 1), so
   * flags 515 becomes 2 and the row matches getUnsent again; the change goes through updateFlags,
   * so listeners are told.
   */
  public void clearPendingFlags() {
    Cursor cursor = database.rawQuery(
            String.format(Locale.US,
                    "SELECT * FROM locations WHERE (flags&%d)=%d",
                    512, 512),
            null);

    if (cursor.moveToFirst()) {
      List<LocationEntity> entities = new ArrayList<>();
      do {
        LocationEntity entity = readEntity(cursor);
        entity.removeFlags(513);
        entities.add(entity);
      } while (cursor.moveToNext());
      updateFlags(entities);
    }

    cursor.close();
  }

  /**
   * Deletes rows whose device time is more than 2592000000 ms (30 days) old and whose bit 1 is
   * set, but always keeps the row with the highest _id; getInstance calls this once when the store
   * opens.
   */
  public void deleteOutdated() {
    int deleted = database.delete(
            "locations",
            "device_time"
                    + "<"
                    + (System.currentTimeMillis() - 2592000000L)
                    + " AND (flags&1)=1 AND _id NOT IN (SELECT _id FROM locations ORDER BY _id DESC LIMIT 1)",
            null);

    logger.info("Notifications DB Clearing out of date messages, deleted " + deleted + " messages");
  }
}
