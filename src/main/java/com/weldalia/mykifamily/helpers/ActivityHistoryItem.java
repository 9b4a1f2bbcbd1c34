/*
 * Immutable record of a step count and an activity value, together with the hour and minute they
 * belong to.
 */
package com.weldalia.mykifamily.helpers;

public class ActivityHistoryItem {
    private final int steps;
    private final int active;
    private final int hour;
    private final int min;

    public ActivityHistoryItem(int steps, int active, int hour, int min) {
        this.steps = steps;
        this.active = active;
        this.hour = hour;
        this.min = min;
    }

    public int getSteps() {
        return steps;
    }

    /**
     * Returns the stored int widened to a double.
     */
    public double getActive() {
        return active;
    }

    public int getHour() {
        return hour;
    }

    public int getMin() {
        return min;
    }
}
