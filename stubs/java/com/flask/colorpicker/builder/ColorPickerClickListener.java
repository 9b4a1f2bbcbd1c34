// Stand-in for the QuadFlask colour picker (com.flask.colorpicker), not served by any registry: told when the picked colour is confirmed.
package com.flask.colorpicker.builder;

import android.content.DialogInterface;

public interface ColorPickerClickListener {
    void onClick(DialogInterface d, int lastSelectedColor, Integer[] allColors);
}
