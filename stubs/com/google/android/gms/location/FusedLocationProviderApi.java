// Stand-in for Google Play services (location): the fused provider, handing on to the platform's GPS and network providers.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class FusedLocationProviderApi {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    private final Map<LocationListener, android.location.LocationListener> forwards = new HashMap<>();

    FusedLocationProviderApi() {
    }

    public Location getLastLocation(GoogleApiClient client) {
        return lastKnownLocation(client.getContext());
    }

    /**
     * Hands the GPS and network providers' fixes, on now or later, to the listener at the request's interval, until
     * the client disconnects. A new request with the same listener replaces the earlier one.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        final LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        final android.location.LocationListener forward = forwards.computeIfAbsent(listener, l -> l::onLocationChanged);
        for (String provider : PROVIDERS) {
            // Only the interval is passed on, with no minimum distance, and fixes arrive on the
            // main looper; the real fused provider also applies the request's priority and
            // delivers on the calling thread's looper.
            manager.requestLocationUpdates(provider, request.interval, 0f, forward, Looper.getMainLooper());
        }
        client.whenDisconnected(() -> manager.removeUpdates(forward));
    }

    /** The newest last known fix of the enabled GPS and network providers, or null. */
    public static Location lastKnownLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : PROVIDERS) {
            Location fix = manager.isProviderEnabled(provider) ? manager.getLastKnownLocation(provider) : null;
            if (fix != null && (newest == null || fix.getTime() > newest.getTime()))
                newest = fix;
        }
        return newest;
    }
}
