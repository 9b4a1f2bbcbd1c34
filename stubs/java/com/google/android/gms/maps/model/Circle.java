// Stand-in for Google Maps' Circle: a circle on the GoogleMap stand-in, keeping what the app sets on it.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {

    private LatLng center;
    private double radius;
    private int fillColor;
    private int strokeColor;
    /**
     * Fixed at creation here; Google Maps' Circle also has setters for stroke width, stroke
     * pattern, z-index and clickability.
     */
    private final float strokeWidth;
    private final List<PatternItem> strokePattern;
    private final float zIndex;
    private final boolean clickable;
    private boolean visible = true;
    private Object tag;

    public Circle(CircleOptions options) {
        center = options.center;
        radius = options.radius;
        fillColor = options.fillColor;
        strokeColor = options.strokeColor;
        strokeWidth = options.strokeWidth;
        strokePattern = options.strokePattern;
        zIndex = options.zIndex;
        clickable = options.clickable;
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isClickable() {
        return clickable;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
