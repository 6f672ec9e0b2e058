// Stand-in for the Play services LocationCallback (served, but cannot work here without Play services).
package com.google.android.gms.location;

public class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
