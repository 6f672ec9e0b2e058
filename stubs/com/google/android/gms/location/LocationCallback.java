// Stand-in for the Play services LocationCallback (not served).
package com.google.android.gms.location;

public class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
