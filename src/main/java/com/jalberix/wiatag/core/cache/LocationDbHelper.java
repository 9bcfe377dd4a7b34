/*
 * Creates and migrates the SQLite file wiatag.db at schema version 9. It holds one locations table
 * that LocationStore reads and writes; new databases get every column in onCreate, and older ones
 * are brought forward step by step in onUpgrade.
 */
package com.jalberix.wiatag.core.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class LocationDbHelper extends SQLiteOpenHelper {
  public LocationDbHelper(Context context) {
    // Version 9 is what onUpgrade receives as newVersion; raising it needs matching steps there.
    super(context, "wiatag.db", null, 9);
  }

  /**
   * Runs only when the file does not exist yet, and onUpgrade is then skipped, so a new column
   * must be added here as well as in an upgrade step.
   */
  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE locations ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "provider TEXT,"
            + "lbs BLOB,"
            + "time INTEGER,"
            + "device_time INTEGER,"
            + "lat REAL,"
            + "lon REAL,"
            + "altitude REAL,"
            + "speed REAL,"
            + "bearing REAL,"
            + "accuracy REAL,"
            + "params_json TEXT,"
            + "battery INTEGER,"
            + "image TEXT,"
            + "column_statuses_json TEXT,"
            + "flags INTEGER,"
            + "column_mock_location INTEGER)");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Each branch brings one old version's table to version 7's columns; 5, 6 and 7 then gain the
    // mock-location column.
    if (oldVersion == 5) {
      db.execSQL("ALTER TABLE locations ADD COLUMN params_json TEXT DEFAULT ''");
      db.execSQL("ALTER TABLE locations ADD COLUMN battery INTEGER");
      db.execSQL("ALTER TABLE locations ADD COLUMN image TEXT");
      db.execSQL("ALTER TABLE locations ADD COLUMN column_statuses_json TEXT");
      // Every row from version 5 gets bit 2 added to its flags, so 1 becomes 3 and 3 stays 3; the
      // ContentValues object is reused and cleared for each row.
      Cursor cursor = db.query("locations", new String[]{"_id", "flags"}, null, null, null, null, null);
      if (cursor.moveToFirst()) {
        ContentValues cv = new ContentValues();
        do {
          cv.clear();
          int initialFlags = cursor.getInt(cursor.getColumnIndex("flags"));
          cv.put("flags", initialFlags | 2);
          db.update("locations", cv, "_id=?", new String[]{String.valueOf(cursor.getInt(cursor.getColumnIndex("_id")))});
        } while (cursor.moveToNext());
      }
      cursor.close();
    } else if (oldVersion == 6) {
      db.execSQL("ALTER TABLE locations ADD COLUMN battery INTEGER");
      db.execSQL("ALTER TABLE locations ADD COLUMN image TEXT");
      db.execSQL("ALTER TABLE locations ADD COLUMN column_statuses_json TEXT");
    }
    // This step also applies to versions below 5, which no branch above changes, so those tables
    // gain only this column.
    if (oldVersion <= 7 && newVersion >= 8) {
      db.execSQL("ALTER TABLE locations ADD COLUMN column_mock_location INTEGER");
    }

    // Runs whenever the target is 9, so an upgrade from 8 performs only this step, setting bit
    // 1024 on rows that have a non-empty image path.
    if (newVersion == 9) {
      db.execSQL("UPDATE locations SET flags=(flags|1024) WHERE image IS NOT NULL AND image !=''");
    }
  }

  @Override
  public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    onUpgrade(db, oldVersion, newVersion);
  }
}
