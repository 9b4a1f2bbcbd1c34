// Stand-in for Google Maps' MapStyleOptions: keeps the style JSON.
package com.google.android.gms.maps.model;

public final class MapStyleOptions {

    private final String json;

    public MapStyleOptions(String json) {
        this.json = json;
    }

    /** The style JSON, for callers checking the map. */
    public String getJson() {
        return json;
    }
}
