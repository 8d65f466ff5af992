// Stand-in for Google Play services: the texts shown where Play services cannot run.
package com.google.android.gms.common.internal;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class aa {

    private aa() {
    }

    /** The message for an availability status. */
    public static String c(Context context, int status) {
        switch (status) {
            case ConnectionResult.SERVICE_MISSING: return "Google Play services is not installed.";
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED: return "Google Play services must be updated.";
            case ConnectionResult.SERVICE_DISABLED: return "Google Play services is disabled.";
            default: return "Google Play services cannot run: " + com.google.android.gms.common.GooglePlayServicesUtil.getErrorString(status);
        }
    }

    /** The label of the button that starts the resolution of an availability status. */
    public static String e(Context context, int status) {
        switch (status) {
            case ConnectionResult.SERVICE_MISSING: return "Install";
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED: return "Update";
            case ConnectionResult.SERVICE_DISABLED: return "Enable";
            default: return "OK";
        }
    }
}
