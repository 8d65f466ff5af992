// Stand-in for Google Play services: the availability check; the stand-in is the services, so they are present.
package com.google.android.gms.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class GoogleApiAvailabilityLight {

    public static GoogleApiAvailabilityLight getInstance() {
        return GoogleApiAvailability.getInstance();
    }

    /**
     * Always SUCCESS in this stub, unlike Play services, which checks the services package on the
     * device.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public boolean isUserResolvableError(int status) {
        return status == ConnectionResult.SERVICE_MISSING || status == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || status == ConnectionResult.SERVICE_DISABLED || status == ConnectionResult.SERVICE_INVALID;
    }

    /** The intent that resolves the status (the services' store page), or null when the user cannot resolve it. */
    public Intent getErrorResolutionIntent(Context context, int status, String trackingSource) {
        if (!isUserResolvableError(status))
            return null;
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms"));
    }
}
