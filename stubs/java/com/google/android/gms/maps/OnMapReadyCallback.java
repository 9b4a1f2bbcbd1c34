// Stand-in for Google Maps' OnMapReadyCallback (play-services-maps is kept off the class path).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
