// Stand-in for the android-maps-utils Geometry (served, but draws through the Maps SDK).
package com.google.maps.android.data;

public interface Geometry {

    String getGeometryType();

    Object getGeometryObject();
}
