// Stand-in for the android-maps-utils KmlMultiGeometry (served, but draws through the Maps SDK): holds the line strings of a MultiGeometry.
package com.google.maps.android.data.kml;

import com.google.maps.android.data.Geometry;

import java.util.ArrayList;

public class KmlMultiGeometry implements Geometry {

    private final ArrayList<Geometry> geometries;

    KmlMultiGeometry(ArrayList<Geometry> geometries) {
        this.geometries = geometries;
    }

    @Override
    public String getGeometryType() {
        return "MultiGeometry";
    }

    @Override
    public ArrayList<Geometry> getGeometryObject() {
        return geometries;
    }
}
