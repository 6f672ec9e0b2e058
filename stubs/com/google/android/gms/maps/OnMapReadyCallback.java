// Stand-in for the Google Maps SDK callback (served, but cannot work here without Play services).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
