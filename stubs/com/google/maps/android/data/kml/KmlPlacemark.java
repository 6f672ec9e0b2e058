// Stand-in for the android-maps-utils KmlPlacemark (served, but draws through the Maps SDK).
package com.google.maps.android.data.kml;

import com.google.maps.android.data.Geometry;

public class KmlPlacemark {

    private final Geometry geometry;

    KmlPlacemark(Geometry geometry) {
        this.geometry = geometry;
    }

    public Geometry getGeometry() {
        return geometry;
    }
}
