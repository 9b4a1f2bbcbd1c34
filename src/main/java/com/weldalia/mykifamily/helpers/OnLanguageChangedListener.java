/*
 * Single-method callback that receives a language string.
 */
package com.weldalia.mykifamily.helpers;

public interface OnLanguageChangedListener {
    void languageChanged(String language);
}
