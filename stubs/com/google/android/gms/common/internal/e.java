// Stand-in for Google Play services: argument and state checks.
package com.google.android.gms.common.internal;

public final class e {

    private e() {
    }

    public static void a(boolean state, Object message) {
        if (!state)
            throw new IllegalStateException(String.valueOf(message));
    }

    public static void a(Object reference, Object message) {
        if (reference == null)
            throw new NullPointerException(String.valueOf(message));
    }
}
