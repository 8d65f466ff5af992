// Stand-in for a Google library part: the base of the throwable printers c, d and e.
package com.google.a.a.a.a.a;

abstract class b {

    /** The suppressed throwables of a throwable that has none. */
    static final Throwable[] a = new Throwable[0];

    /** Prints the throwable. */
    public abstract void a(Throwable throwable);
}
