/*
 * Holds one location record in memory and edits its flags and its JSON-encoded parameters and
 * statuses. The first constructor builds a fresh record from a fix, leaving id at -1 and flags at
 * 0. The second rebuilds a record from stored columns and turns a null id, time or flags into -1,
 * 0 or 0. Every add*Parameter call, and the status setup, go through put, which reparses and
 * rewrites the whole JSON text.
 */
package com.jalberix.wiatag.core.model;

import android.location.Location;
import android.util.Base64;
import android.util.Pair;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * One stored row: a fix or an event, with its flags and named parameters. Parameters and statuses
 * are JSON objects of name to value: a number for an int, a string for a text, and
 * {"base64": "..."} for binary data.
 */
public class LocationEntity {
  /**
   * Key of the one-entry object that wraps a binary value, as addBinaryParameter writes it.
   */
  public static final String BINARY_KEY = "base64";

  /**
   * -1 means no id; the second constructor also maps a null id to it.
   */
  private long id = -1;
  private Location location;
  private long deviceTime;
  private int flags;
  private byte[] lbsData;
  private String paramsJson;
  private int battery;
  private File image;
  private String statusesJson;
  private int mockLocation;

  public LocationEntity(Location location, long deviceTime, int battery, byte[] lbs,
                        Pair<String, String> status, int statusId, int mockLocation) {
    this.location = location;
    this.deviceTime = deviceTime;
    this.battery = battery;
    this.lbsData = lbs;
    this.mockLocation = mockLocation;
    // status.first is the name and status.second the value; with no status and statusId -1,
    // statusesJson stays null.
    if (status != null) {
      statusesJson = put(statusesJson, status.first, status.second);
    }
    // -1 means no status id; any other value is stored under status_id as a number, beside the
    // named status if both are given.
    if (statusId != -1) {
      statusesJson = put(statusesJson, "status_id", statusId);
    }
  }

  public LocationEntity(Long id, Location location, Long deviceTime, Integer flags, byte[] lbs,
                        String paramsJson, int battery, File image, String statusesJson,
                        int mockLocation) {
    this.id = id == null ? -1 : id;
    this.location = location;
    this.deviceTime = deviceTime == null ? 0 : deviceTime;
    this.flags = flags == null ? 0 : flags;
    this.lbsData = lbs;
    this.paramsJson = paramsJson;
    this.battery = battery;
    this.image = image;
    this.statusesJson = statusesJson;
    this.mockLocation = mockLocation;
  }

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public Location getLocation() {
    return location;
  }

  public void setLocation(Location location) {
    this.location = location;
  }

  public long getDeviceTime() {
    return deviceTime;
  }

  public int getBattery() {
    return battery;
  }

  public byte[] getLbsData() {
    return lbsData;
  }

  public int getFlags() {
    return flags;
  }

  public void setFlags(int flags) {
    this.flags = flags;
  }

  /**
   * Sets the given bits and keeps the others; removeFlags clears only the given bits.
   */
  public void addFlags(int flags) {
    this.flags |= flags;
  }

  public void removeFlags(int flags) {
    this.flags &= ~flags;
  }

  /**
   * True only when every given bit is set: with flags 0b101, hasFlags(0b001) is true and
   * hasFlags(0b011) is false; hasFlags(0) is always true.
   */
  public boolean hasFlags(int flags) {
    return (this.flags & flags) == flags;
  }

  public String getParamsJson() {
    return paramsJson;
  }

  public String getStatusesJson() {
    return statusesJson;
  }

  public int getMockLocation() {
    return mockLocation;
  }

  public File getImage() {
    return image;
  }

  public void setImage(File image) {
    this.image = image;
  }

  /**
   * A later parameter with the same name replaces the earlier one, because put overwrites the key.
   */
  public void addIntParameter(String name, int value) {
    paramsJson = put(paramsJson, name, value);
  }

  public void addTextParameter(String name, String value) {
    paramsJson = put(paramsJson, name, value);
  }

  /**
   * Stores the bytes as base64 without line breaks inside a nested object: bytes {1, 2, 3} under
   * "img" become {"img":{"base64":"AQID"}}.
   */
  public void addBinaryParameter(String name, byte[] value) {
    try {
      paramsJson = put(paramsJson, name,
              new JSONObject().put(BINARY_KEY, Base64.encodeToString(value, Base64.NO_WRAP)));
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * Parses the current text, starting a new object when it is null or empty, sets one key and
   * returns the whole object as text again, so each call costs a full parse. Text that isn't a
   * JSON object, or a value JSONObject refuses, surfaces as IllegalArgumentException.
   */
  private static String put(String json, String name, Object value) {
    try {
      JSONObject object = json == null || json.isEmpty() ? new JSONObject() : new JSONObject(json);
      return object.put(name, value).toString();
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
  }

  @Override
  public String toString() {
    return "LocationEntity{id=" + id + ", flags=" + flags + ", deviceTime=" + deviceTime
            + ", location=" + location + ", battery=" + battery + ", image=" + image
            + ", params=" + paramsJson + ", statuses=" + statusesJson + ", mock=" + mockLocation + "}";
  }
}
