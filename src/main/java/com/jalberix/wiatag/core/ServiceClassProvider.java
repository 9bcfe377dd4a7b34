/*
 * Supplies a Class object through a single method; the implementer decides which class is
 * returned.
 */
package com.jalberix.wiatag.core;

public interface ServiceClassProvider {
  Class getServiceClass();
}
