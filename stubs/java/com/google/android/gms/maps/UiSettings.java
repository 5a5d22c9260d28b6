// Stand-in for the Google Maps SDK (stubs/): no gestures without a renderer.
package com.google.android.gms.maps;

public final class UiSettings {
    public void setRotateGesturesEnabled(boolean enabled) {
    }
}
