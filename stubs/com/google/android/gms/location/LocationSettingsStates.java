// Stand-in for Google Play services (location): which location sources are present and usable.
package com.google.android.gms.location;

public final class LocationSettingsStates {

    private final boolean gpsPresent;
    private final boolean gpsUsable;
    private final boolean networkPresent;
    private final boolean networkUsable;
    private final boolean blePresent;
    private final boolean bleUsable;

    public LocationSettingsStates(boolean gpsPresent, boolean gpsUsable, boolean networkPresent,
            boolean networkUsable, boolean blePresent, boolean bleUsable) {
        this.gpsPresent = gpsPresent;
        this.gpsUsable = gpsUsable;
        this.networkPresent = networkPresent;
        this.networkUsable = networkUsable;
        this.blePresent = blePresent;
        this.bleUsable = bleUsable;
    }

    /** GPS usable */
    public boolean a() {
        return gpsUsable;
    }

    /** GPS present */
    public boolean b() {
        return gpsPresent;
    }

    /** network location usable */
    public boolean c() {
        return networkUsable;
    }

    /** network location present */
    public boolean d() {
        return networkPresent;
    }

    /** location usable: GPS or network */
    public boolean e() {
        return gpsUsable || networkUsable;
    }

    /** location present: GPS or network */
    public boolean f() {
        return gpsPresent || networkPresent;
    }

    /** BLE usable */
    public boolean g() {
        return bleUsable;
    }

    /** BLE present */
    public boolean h() {
        return blePresent;
    }
}
