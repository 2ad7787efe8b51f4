/*
 * Stand-in for SmartLocation's LocationParams (io.nlopez.smartlocation), which no registry serves:
 * the update interval (ms) and minimum distance (m) handed to Android's LocationManager.
 */
package io.nlopez.smartlocation.location.config;

public class LocationParams {
    public static final LocationParams BEST_EFFORT = new LocationParams(2500, 150);

    private final long interval;
    private final float distance;

    private LocationParams(long interval, float distance) {
        this.interval = interval;
        this.distance = distance;
    }

    public long getInterval() {
        return interval;
    }

    public float getDistance() {
        return distance;
    }
}
