// Stand-in for Google Play services (maps): a camera move, to a target, a zoom or both.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    /** null keeps the current target */
    final LatLng target;
    /** null keeps the current zoom */
    final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
