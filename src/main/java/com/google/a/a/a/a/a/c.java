package com.google.a.a.a.a.a;

import java.util.List;
import java.util.WeakHashMap;

/**
 * Prints a throwable followed by the suppressed throwables kept for it in a weak map.
 */
final class c extends b {
  /**
   * Maps a throwable to the other throwables that were suppressed in favor of it.
   */
  private final WeakHashMap<Throwable, List<Throwable>> b
      = new WeakHashMap<Throwable, List<Throwable>>();

  /**
   * Synchronized with a() on this instance because WeakHashMap is not synchronized itself. With no
   * entry or an empty list, the inherited a is returned instead of a new array.
   */
  private synchronized Throwable[] b(Throwable throwable) {
    List<Throwable> suppressedList = b.get(throwable);
    if (suppressedList == null || suppressedList.isEmpty()) {
      return a;
    }

    return suppressedList.toArray(new Throwable[0]);
  }

  @Override public final synchronized void a(Throwable throwable) {
    throwable.printStackTrace();
    // The main trace prints first, then each suppressed one with a "Suppressed: " prefix.
    for (Throwable suppressed : b(throwable)) {
      System.err.print("Suppressed: ");
      suppressed.printStackTrace();
    }
  }
}
