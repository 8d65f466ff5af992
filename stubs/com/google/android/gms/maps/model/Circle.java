// Stand-in for Google Play services (maps): a circle on the map, with the options it was added with and its tag.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {

    private final List<Circle> shownOn;
    private final LatLng center;
    private final double radius;
    private final int strokeColor;
    private final int fillColor;
    private final boolean clickable;
    private final float zIndex;
    private Object tag;

    /** Copies the options, which the app reuses, and is shown on the given list until removed. */
    public Circle(CircleOptions options, List<Circle> shownOn) {
        this.shownOn = shownOn;
        center = options.center;
        radius = options.radius;
        strokeColor = options.strokeColor;
        fillColor = options.fillColor;
        clickable = options.clickable;
        zIndex = options.zIndex;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void remove() {
        shownOn.remove(this);
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getFillColor() {
        return fillColor;
    }

    public boolean isClickable() {
        return clickable;
    }

    public float getZIndex() {
        return zIndex;
    }
}
