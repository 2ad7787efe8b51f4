/*
 * Stand-in for SmartLocation (io.nlopez.smartlocation), which no registry serves: hands the
 * location requests on to Android's LocationManager, on the best enabled provider (GPS, else
 * network, else passive).
 */
package io.nlopez.smartlocation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import io.nlopez.smartlocation.location.config.LocationParams;

public class SmartLocation {
    private final Context context;

    private SmartLocation(Context context) {
        this.context = context;
    }

    public static SmartLocation with(Context context) {
        return new SmartLocation(context);
    }

    public LocationControl location() {
        return new LocationControl(context);
    }

    public static class LocationControl {
        private final LocationManager locationManager;
        private LocationParams params = LocationParams.BEST_EFFORT;
        private boolean oneFix;

        LocationControl(Context context) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        public LocationControl config(LocationParams params) {
            this.params = params;
            return this;
        }

        public LocationControl oneFix() {
            oneFix = true;
            return this;
        }

        @SuppressLint("MissingPermission")
        public void start(final OnLocationUpdatedListener listener) {
            String provider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER
                    : locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER
                    : LocationManager.PASSIVE_PROVIDER;
            LocationListener locationListener = listener::onLocationUpdated;
            if (oneFix) {
                locationManager.requestSingleUpdate(provider, locationListener, Looper.getMainLooper());
            } else {
                locationManager.requestLocationUpdates(provider, params.getInterval(), params.getDistance(),
                        locationListener, Looper.getMainLooper());
            }
        }
    }
}
