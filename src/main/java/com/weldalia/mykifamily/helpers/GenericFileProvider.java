/*
 * Subclasses the androidx FileProvider unchanged, so all of its behaviour comes from FileProvider.
 */
package com.weldalia.mykifamily.helpers;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
