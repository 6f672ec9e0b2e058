// Stand-in for the android-maps-utils KmlContainer (served, but draws through the Maps SDK): a KML Document or Folder.
package com.google.maps.android.data.kml;

import java.util.ArrayList;
import java.util.List;

public class KmlContainer {

    final List<KmlContainer> containers = new ArrayList<>();
    final List<KmlPlacemark> placemarks = new ArrayList<>();

    KmlContainer() {
    }

    public boolean hasContainers() {
        return !containers.isEmpty();
    }

    public Iterable<KmlContainer> getContainers() {
        return containers;
    }

    public boolean hasPlacemarks() {
        return !placemarks.isEmpty();
    }

    public Iterable<KmlPlacemark> getPlacemarks() {
        return placemarks;
    }
}
