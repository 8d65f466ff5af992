/*
 * Implements a by printing the stack trace to standard error.
 */
package com.google.a.a.a.a.a;

class d extends b {

  /**
   * Prints the throwable.
   */
  @Override public final void a(Throwable throwable) {
    throwable.printStackTrace();
  }
}
