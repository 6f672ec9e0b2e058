// Stand-in for the Google Maps SDK UiSettings (served, but cannot work here without Play services): no controls are drawn, so settings do nothing.
package com.google.android.gms.maps;

public class UiSettings {

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
