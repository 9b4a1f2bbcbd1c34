// Stand-in for MPAndroidChart 3.1 (com.github.mikephil.charting), not served by any registry: one value of a data set.
package com.github.mikephil.charting.data;

/**
 * An x position with its y value.
 */
public class Entry {
    private final float x;
    protected float y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
