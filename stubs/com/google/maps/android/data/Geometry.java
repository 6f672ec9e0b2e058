// Stand-in for the android-maps-utils Geometry (not served).
package com.google.maps.android.data;

public interface Geometry {

    String getGeometryType();

    Object getGeometryObject();
}
