// Stand-in for Google Play services (location): a request for location updates.
package com.google.android.gms.location;

public final class LocationRequest {

    /** Milliseconds between updates (an hour until set). */
    long interval = 3600000L;
    /** a() and b() are options whose arguments the app lost: they are only recorded. */
    boolean optionA;
    boolean optionB;

    public LocationRequest() {
    }

    /** in milliseconds */
    public LocationRequest setInterval(long millis) {
        // A negative interval is kept here; the real class throws IllegalArgumentException.
        interval = millis;
        return this;
    }

    public LocationRequest a() {
        optionA = true;
        return this;
    }

    public LocationRequest b() {
        optionB = true;
        return this;
    }
}
