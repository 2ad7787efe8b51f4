/*
 * Stand-in for SmartLocation's LocationParams (io.nlopez.smartlocation), which no registry serves:
 * the accuracy, update interval (ms) and minimum distance (m) handed to Android's LocationManager.
 */
package io.nlopez.smartlocation.location.config;

public class LocationParams {
    /**
     * Only this preset exists here; SmartLocation also offers NAVIGATION and LAZY presets.
     */
    public static final LocationParams BEST_EFFORT = new LocationParams(LocationAccuracy.MEDIUM, 2500, 150);

    private final LocationAccuracy accuracy;
    private final long interval;
    private final float distance;

    private LocationParams(LocationAccuracy accuracy, long interval, float distance) {
        this.accuracy = accuracy;
        this.interval = interval;
        this.distance = distance;
    }

    public LocationAccuracy getAccuracy() {
        return accuracy;
    }

    public long getInterval() {
        return interval;
    }

    public float getDistance() {
        return distance;
    }

    public static class Builder {
        private LocationAccuracy accuracy = BEST_EFFORT.accuracy;
        private long interval = BEST_EFFORT.interval;
        private float distance = BEST_EFFORT.distance;

        public Builder setAccuracy(LocationAccuracy accuracy) {
            this.accuracy = accuracy;
            return this;
        }

        public Builder setInterval(long interval) {
            this.interval = interval;
            return this;
        }

        public Builder setDistance(float distance) {
            this.distance = distance;
            return this;
        }

        public LocationParams build() {
            return new LocationParams(accuracy, interval, distance);
        }
    }
}
