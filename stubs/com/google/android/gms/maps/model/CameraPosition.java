// Stand-in for Google Play services (maps): where the camera looks; b is the zoom.
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    /** zoom */
    public final float b;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.b = zoom;
    }
}
