// Stand-in for the Google Maps SDK BitmapDescriptor (served, but cannot work here without Play services): remembers the drawable it names.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** Drawable resource id, or 0 for the default marker. */
    public int getResourceId() {
        return resourceId;
    }

    @Override
    public String toString() {
        return resourceId == 0 ? "default" : "resource 0x" + Integer.toHexString(resourceId);
    }
}
