// Stand-in for Google Maps' CircleOptions: what a new circle starts with.
package com.google.android.gms.maps.model;

import java.util.List;

public final class CircleOptions {

    LatLng center;
    double radius;
    int fillColor;
    /**
     * Starts at 0, a transparent stroke; Google Maps' CircleOptions defaults the stroke colour to
     * opaque black.
     */
    int strokeColor;
    float strokeWidth = 10;
    List<PatternItem> strokePattern;
    float zIndex;
    boolean clickable;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    /** Metres. */
    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions fillColor(int color) {
        fillColor = color;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        strokeColor = color;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        strokeWidth = width;
        return this;
    }

    public CircleOptions strokePattern(List<PatternItem> pattern) {
        strokePattern = pattern;
        return this;
    }

    public CircleOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public CircleOptions clickable(boolean clickable) {
        this.clickable = clickable;
        return this;
    }
}
