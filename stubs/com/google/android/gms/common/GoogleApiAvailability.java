// Stand-in for Google Play services: GoogleApiAvailability, the availability check the app calls.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.android.gms.common.internal.aa;

public final class GoogleApiAvailability extends GoogleApiAvailabilityLight {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public String getErrorString(int status) {
        return GooglePlayServicesUtil.getErrorString(status);
    }

    /** A dialog that starts the status's resolution for the given request code, or null without one. */
    public Dialog getErrorDialog(final Activity activity, int status, final int requestCode,
            DialogInterface.OnCancelListener cancelListener) {
        final Intent resolution = getErrorResolutionIntent(activity, status, null);
        if (resolution == null)
            return null;
        // The texts are fixed English strings from aa in this stub, where Play services takes
        // localized ones from its resources.
        return new AlertDialog.Builder(activity)
                .setMessage(aa.c(activity, status))
                .setPositiveButton(aa.e(activity, status),
                        (dialog, which) -> activity.startActivityForResult(resolution, requestCode))
                .setOnCancelListener(cancelListener)
                .create();
    }
}
