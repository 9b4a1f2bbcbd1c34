// Stand-in for the QuadFlask colour picker (com.flask.colorpicker), not served by any registry: told when a colour is tapped.
package com.flask.colorpicker;

public interface OnColorSelectedListener {
    void onColorSelected(int selectedColor);
}
