/*
 * Receives location fixes and provider events and writes the results into fields of the owning
 * CellTracker. onLocationChanged reads the satellite count and network location type from the
 * fix's extras, then stamps lastFixMillis. A fix that is not GPS or fused is dropped if it arrives
 * within 200000 ms after lastPoll4 and the last accepted fix was GPS or fused. Any other fix
 * records its provider kind and goes to handleLocation. onProviderDisabled resets the cell,
 * location and display state.
 */
package com.example.myandroid;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

// === Location listener ==========================================================================

final class CellTrackerLocationListener implements LocationListener {
    /**
     * Shared owner whose fields every callback reads and writes.
     */
    final CellTracker tracker;

    CellTrackerLocationListener(CellTracker owner) {
        this.tracker = owner;
    }

	@Override
	final public void onLocationChanged(Location location) {
		String provider = location.getProvider();

		// Cleared first so a fix without extras leaves displayProvider null. usingWifi and
		// usingNetwork are only rewritten when the extras bundle is non-empty.
		this.tracker.displayProvider = null;
		Bundle extrasBundle = location.getExtras();
		if (extrasBundle != null) {
			int numElements = extrasBundle.size();
			if (numElements > 0) {
				Log.i("onLocationChanged", "EXTRA BUNDLE for " + provider + " " + extrasBundle + " size " + numElements + " keySet " + extrasBundle.keySet());

				String travelState = extrasBundle.getString("travelState");
				if (travelState != null)
					Log.i("onLocationChanged", "travelState " + travelState + " (Location Listener)");

				// Bundle.getInt returns 0 when the key is absent, so a missing satellite count
				// reads as 0.
				this.tracker.satellitesUsed = extrasBundle.getInt("satellites");

				this.tracker.displayProvider = extrasBundle.getString("networkLocationType");
				// compareTo == 0 is an exact, case-sensitive match on the string.
				this.tracker.usingWifi = this.tracker.displayProvider != null
						&& this.tracker.displayProvider.compareTo("wifi") == 0;
				this.tracker.usingNetwork = this.tracker.displayProvider != null
						&& this.tracker.displayProvider.compareTo("network") == 0;
				Log.i("onLocationChanged", "bWiFiFlag " + this.tracker.usingWifi + " bNetworkFlag "
						+ this.tracker.usingNetwork + " (networkLocationType " + this.tracker.displayProvider + ")");
			}
		} else if (CellTracker.debug) Log.w("onLocationChanged", "EXTRA BUNDLE for Provider " + provider + " is NULL");

		// Stamped before the ignore check, so a fix that is dropped below still counts as the
		// latest fix time.
		this.tracker.lastFixMillis = System.currentTimeMillis();

		boolean isGps = provider.compareTo(LocationManager.GPS_PROVIDER) == 0;
		boolean isFused = provider.compareTo("fused") == 0;

		// For example, with lastPoll4 = 1,000,000 and usingGps true, a network fix at 1,150,000 is
		// dropped because 1,150,000 < 1,200,000. The same fix at 1,250,000 is accepted and clears
		// usingGps.
		if (!isGps && !isFused && ( this.tracker.usingGps || this.tracker.usingFused )
				&& this.tracker.lastFixMillis < this.tracker.lastPoll4+200000L) {
			if (CellTracker.debug) Log.v("onLocationChanged", "Ignoring location update soon after update");
			return;
		}

		// Only accepted fixes reach these lines, so the GPS or fused gate opens again only after a
		// non-GPS fix passes the time check.
		this.tracker.usingGps = isGps;
		this.tracker.usingFused = isFused;

		this.tracker.handleLocation("onLocationChanged", location);
	}

	@Override
	final public void onStatusChanged(String provider, int status, Bundle extras) {
		int num = -1;
		if (extras != null && extras.size() > 0)
			num = extras.getInt("satellites");

		if (CellTracker.debug)
			Log.v("onStatusChanged", "Provider: " + provider + " status: " + CellTracker.providerStatusName(status) + " (" + status + ") " + num + " satellites");
	}

	@Override
	final public void onProviderEnabled(String provider){
		if (CellTracker.debug)
			Log.i("onProviderEnabled", provider + " enabled");
	}

	@Override
	final public void onProviderDisabled(String provider){
		if (CellTracker.debug)
			Log.i("onProviderDisabled", provider + " disabled");
		// Resets shared and per-tracker state before refreshAllDisplays, so the displays redraw
		// from cleared values.
		this.tracker.lastState = "none";

		CellTracker.clearCellState();
		CellTracker.clearLocationState();

		this.tracker.clearCellIdentity();
		this.tracker.clearSignalStrength();
		this.tracker.clearGsmFields();
		this.tracker.clearCdmaFields();
		this.tracker.clearLteFields();
		this.tracker.clearDataFields();
		this.tracker.clearWifiFlags();

		this.tracker.refreshAllDisplays();
	}

}
