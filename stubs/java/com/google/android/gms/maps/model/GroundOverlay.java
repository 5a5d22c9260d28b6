// Stand-in for the Google Maps SDK (stubs/): Play services and the map renderer can't run here.
package com.google.android.gms.maps.model;

import java.util.List;

public final class GroundOverlay {
    private final List<GroundOverlay> owner;
    private final float transparency;
    private final LatLngBounds bounds;
    private boolean visible;

    public GroundOverlay(List<GroundOverlay> owner, GroundOverlayOptions options) {
        this.owner = owner;
        transparency = options.transparency;
        bounds = options.bounds;
        visible = options.visible;
    }

    public float getTransparency() {
        return transparency;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Here remove only leaves the owner list; the SDK also erases it from the map.
     */
    public void remove() {
        owner.remove(this);
    }
}
