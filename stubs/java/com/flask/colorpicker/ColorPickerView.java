// Stand-in for the QuadFlask colour picker (com.flask.colorpicker), not served by any registry: the colour choices.
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of round swatches: the initial colour, then density hues around the colour wheel at the
 * initial colour's saturation. A tap picks a swatch; the lightness scales the picked colour's
 * brightness. Every pick is passed to the listeners.
 */
public class ColorPickerView extends LinearLayout {
    private static final int PER_ROW = 6;

    private final List<OnColorSelectedListener> listeners = new ArrayList<>();
    private final List<View> swatches = new ArrayList<>();
    private final List<Integer> colors = new ArrayList<>();
    private int picked;
    private float lightness = 1f;

    public ColorPickerView(Context context, int initialColor, int density) {
        super(context);
        setOrientation(VERTICAL);
        float[] hsv = new float[3];
        Color.colorToHSV(initialColor, hsv);
        colors.add(initialColor);
        for (int i = 0; i < density; i++) {
            colors.add(Color.HSVToColor(new float[]{360f * i / density, Math.max(hsv[1], 0.5f), 1f}));
        }
        int size = (int) (40 * getResources().getDisplayMetrics().density);
        LinearLayout row = null;
        for (int i = 0; i < colors.size(); i++) {
            if (i % PER_ROW == 0) {
                row = new LinearLayout(context);
                addView(row);
            }
            View swatch = new View(context);
            final int index = i;
            swatch.setOnClickListener(v -> pick(index));
            LayoutParams lp = new LayoutParams(size, size);
            lp.setMargins(size / 8, size / 8, size / 8, size / 8);
            row.addView(swatch, lp);
            swatches.add(swatch);
        }
        pick(0);
    }

    public enum WHEEL_TYPE {FLOWER, CIRCLE}

    public void addOnColorSelectedListener(OnColorSelectedListener listener) {
        listeners.add(listener);
    }

    /** Lightness from 0 (black) to 1 (the swatch's own brightness). */
    public void setLightness(float lightness) {
        this.lightness = lightness;
        pick(picked);
    }

    public int getSelectedColor() {
        float[] hsv = new float[3];
        Color.colorToHSV(colors.get(picked), hsv);
        hsv[2] *= lightness;
        return Color.HSVToColor(hsv);
    }

    private void pick(int index) {
        picked = index;
        for (int i = 0; i < swatches.size(); i++) {
            GradientDrawable d = new GradientDrawable();
            d.setShape(GradientDrawable.OVAL);
            d.setColor(colors.get(i));
            if (i == picked) {
                d.setStroke(swatches.get(i).getLayoutParams().width / 10, Color.DKGRAY);
            }
            swatches.get(i).setBackground(d);
        }
        for (OnColorSelectedListener listener : listeners) {
            listener.onColorSelected(getSelectedColor());
        }
    }
}
