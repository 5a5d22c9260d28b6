// Stand-in for the Google Maps SDK (stubs/): Play services and the map renderer can't run here.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
    public TileOverlayOptions zIndex(float zIndex) {
        return this;
    }

    public TileOverlayOptions tileProvider(TileProvider provider) {
        return this;
    }
}
