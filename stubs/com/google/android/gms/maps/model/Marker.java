// Stand-in for Google Play services (maps): a marker on the map, with the options it was added with.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> shownOn;
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final int iconResourceId;

    /** Copies the options, which the app reuses, and is shown on the given list until removed. */
    public Marker(MarkerOptions options, List<Marker> shownOn) {
        this.shownOn = shownOn;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        iconResourceId = options.icon == null ? 0 : options.icon.resourceId;
    }

    public void remove() {
        shownOn.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    /** The drawable resource id of the icon, 0 without one. */
    public int getIconResourceId() {
        return iconResourceId;
    }
}
