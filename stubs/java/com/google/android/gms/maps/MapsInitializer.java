// Stand-in for Google Maps' MapsInitializer: the stand-in map has one renderer, so the preferred one is reported back.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    public enum Renderer { LATEST }

    private MapsInitializer() {
    }

    public static void initialize(Context context, Renderer preferredRenderer, OnMapsSdkInitializedCallback callback) {
        callback.onMapsSdkInitialized(preferredRenderer);
    }
}
