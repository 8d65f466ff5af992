// Stand-in for Google Play services (location): which location sources are present and usable.
package com.google.android.gms.location;

/**
 * This stub has no static fromIntent, which the library's class offers for reading these states
 * from a resolution's result Intent.
 */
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

    public boolean isGpsUsable() {
        return gpsUsable;
    }

    public boolean isGpsPresent() {
        return gpsPresent;
    }

    public boolean isNetworkLocationUsable() {
        return networkUsable;
    }

    public boolean isNetworkLocationPresent() {
        return networkPresent;
    }

    /** GPS or network */
    public boolean isLocationUsable() {
        return gpsUsable || networkUsable;
    }

    /** GPS or network */
    public boolean isLocationPresent() {
        return gpsPresent || networkPresent;
    }

    public boolean isBleUsable() {
        return bleUsable;
    }

    public boolean isBlePresent() {
        return blePresent;
    }
}
