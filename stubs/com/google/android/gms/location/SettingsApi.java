// Stand-in for Google Play services (location): the location settings check, from the platform's providers.
package com.google.android.gms.location;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.List;

public final class SettingsApi {

    SettingsApi() {
    }

    /** SUCCESS when the GPS or the network provider is on, else RESOLUTION_REQUIRED; with the states as the platform reports them. */
    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
            LocationSettingsRequest request) {
        Context context = client.getContext();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = manager.getAllProviders();
        boolean blePresent = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        BluetoothManager bluetooth = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetooth == null ? null : bluetooth.getAdapter();
        LocationSettingsStates states = new LocationSettingsStates(
                providers.contains(LocationManager.GPS_PROVIDER), manager.isProviderEnabled(LocationManager.GPS_PROVIDER),
                providers.contains(LocationManager.NETWORK_PROVIDER), manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER),
                blePresent, blePresent && adapter != null && adapter.isEnabled());
        // Either provider being on passes whatever the request asks, and the status has no
        // resolution intent; the real check weighs each request's priority and gives
        // RESOLUTION_REQUIRED with one for the settings dialog.
        Status status = states.isLocationUsable()
                ? new Status(CommonStatusCodes.SUCCESS, "location settings satisfied")
                : new Status(CommonStatusCodes.RESOLUTION_REQUIRED, "location is off");
        return new PendingResult<>(new LocationSettingsResult(status, states));
    }
}
