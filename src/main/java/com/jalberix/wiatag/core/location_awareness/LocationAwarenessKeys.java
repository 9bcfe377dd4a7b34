/*
 * Shared intent extra names for the location components.
 */
package com.jalberix.wiatag.core.location_awareness;

public class LocationAwarenessKeys {
  /**
   * Intent extra: the ConnectionSettings as ParamsSerializer bytes.
   */
  public static final String SETTINGS_KEY = "key_connection_settings";
}
