// Stand-in for the Google Maps SDK (stubs/): Play services and the map renderer can't run here.
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

import java.util.List;

public final class Marker {
    private final GoogleMap map;
    private final List<Marker> owner;
    private final BitmapDescriptor icon;
    /**
     * Title and alpha are final here, set only from MarkerOptions, while the SDK's Marker also has
     * setTitle and setAlpha.
     */
    private final String title;
    private final float alpha;
    private LatLng position;
    private String snippet;
    private View infoWindow;

    public Marker(GoogleMap map, List<Marker> owner, MarkerOptions options) {
        this.map = map;
        this.owner = owner;
        icon = options.icon;
        title = options.title;
        alpha = options.alpha;
        position = options.position;
        snippet = options.snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public float getAlpha() {
        return alpha;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void showInfoWindow() {
        infoWindow = map.infoWindowFor(this);
    }

    public void hideInfoWindow() {
        infoWindow = null;
    }

    public boolean isInfoWindowShown() {
        return infoWindow != null;
    }

    /** The view the info window shows, null while it is hidden. */
    public View getInfoWindow() {
        return infoWindow;
    }

    public void remove() {
        owner.remove(this);
    }
}
