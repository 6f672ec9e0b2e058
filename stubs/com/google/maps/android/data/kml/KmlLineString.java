// Stand-in for the android-maps-utils KmlLineString (served, but draws through the Maps SDK).
package com.google.maps.android.data.kml;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.data.Geometry;

import java.util.ArrayList;

public class KmlLineString implements Geometry {

    private final ArrayList<LatLng> points;

    KmlLineString(ArrayList<LatLng> points) {
        this.points = points;
    }

    @Override
    public String getGeometryType() {
        return "LineString";
    }

    /** The same list (and LatLng objects) on every call. */
    @Override
    public ArrayList<LatLng> getGeometryObject() {
        return points;
    }
}
