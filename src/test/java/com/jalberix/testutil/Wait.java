/*
 * Polls a condition for up to 15 s, running queued main-looper tasks between polls so results
 * posted there can land. A timeout throws AssertionError, failing the test like an assert; any
 * other exception from the condition is rethrown wrapped in RuntimeException.
 */
package com.jalberix.testutil;

import android.os.Looper;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** Runs the main looper until a condition holds, for work that other threads hand back to it. */
public final class Wait {
  private Wait() {
  }

  public static void until(Callable<Boolean> condition) {
    long end = System.currentTimeMillis() + 15000;
    try {
      while (!condition.call()) {
        if (System.currentTimeMillis() > end) {
          throw new AssertionError("condition not met in time");
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The short sleep gives worker threads time to post before the next idle.
        Thread.sleep(20);
      }
    } catch (AssertionError e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
