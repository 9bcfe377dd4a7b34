/*
 * Base class for store observers; each callback receives the affected entity and does nothing
 * unless overridden.
 */
package com.jalberix.wiatag.core.cache;

import com.jalberix.wiatag.core.model.LocationEntity;

/**
 * Hears the store's inserts and flag updates; override only what you need.
 */
public abstract class LocationListener {
  public void onInserted(LocationEntity entity) {
  }

  public void onUpdated(LocationEntity entity) {
  }
}
