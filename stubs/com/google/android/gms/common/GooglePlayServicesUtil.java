// Stand-in for Google Play services: the name of a status code.
package com.google.android.gms.common;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static String getErrorString(int status) {
        switch (status) {
            case ConnectionResult.SUCCESS: return "SUCCESS";
            case ConnectionResult.SERVICE_MISSING: return "SERVICE_MISSING";
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED: return "SERVICE_VERSION_UPDATE_REQUIRED";
            case ConnectionResult.SERVICE_DISABLED: return "SERVICE_DISABLED";
            case ConnectionResult.SERVICE_INVALID: return "SERVICE_INVALID";
            // Play services names more codes, such as 4 (SIGN_IN_REQUIRED), which fall here in
            // this stub.
            default: return "UNKNOWN_ERROR_CODE(" + status + ")";
        }
    }
}
