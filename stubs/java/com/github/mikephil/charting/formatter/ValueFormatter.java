// Stand-in for MPAndroidChart 3.1 (com.github.mikephil.charting), not served by any registry: turns axis values into label text.
package com.github.mikephil.charting.formatter;

/**
 * Abstract as in the 3.1 API: subclasses override getFormattedValue.
 */
public abstract class ValueFormatter {
    public String getFormattedValue(float value) {
        return String.valueOf(value);
    }
}
