// Stand-in for Google Maps' OnMapsSdkInitializedCallback (play-services-maps is kept off the class path).
package com.google.android.gms.maps;

public interface OnMapsSdkInitializedCallback {
    void onMapsSdkInitialized(MapsInitializer.Renderer renderer);
}
