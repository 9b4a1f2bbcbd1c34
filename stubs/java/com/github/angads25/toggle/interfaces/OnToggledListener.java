// Stand-in for the toggle library's OnToggledListener (com.github.angads25.toggle), not served by any registry.
package com.github.angads25.toggle.interfaces;

import com.github.angads25.toggle.model.ToggleableView;

/**
 * Told when the user switches a ToggleableView; isOn is the new state.
 */
public interface OnToggledListener {
    void onSwitched(ToggleableView toggleableView, boolean isOn);
}
