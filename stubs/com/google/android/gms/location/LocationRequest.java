// Stand-in for the Play services LocationRequest (served, but cannot work here without Play services).
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval = 3600000;
    long fastestInterval = 600000;
    /** Balanced power (102) unless set. */
    int priority = 102;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    /** PRIORITY_HIGH_ACCURACY uses the GPS provider, any other the network provider. */
    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }
}
