package com.google.a.a.a.a.a;

/**
 * Prints only the stack trace of a throwable, without suppressed throwables.
 */
final class e extends b {

  @Override
  public final void a(Throwable throwable) {
    // Nothing but the throwable's own trace is written, to System.err.
    throwable.printStackTrace();
  }
}
