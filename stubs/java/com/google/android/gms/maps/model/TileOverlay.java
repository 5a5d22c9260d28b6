// Stand-in for the Google Maps SDK (stubs/): Play services and the map renderer can't run here.
package com.google.android.gms.maps.model;

import java.util.List;

public final class TileOverlay {
    private final List<TileOverlay> owner;

    public TileOverlay(List<TileOverlay> owner) {
        this.owner = owner;
    }

    public void remove() {
        owner.remove(this);
    }
}
