/*
 * Stand-in for SmartLocation (io.nlopez.smartlocation), which no registry serves: hands the
 * location requests on to Android's LocationManager, on the best enabled provider (GPS, else
 * network, else passive). stop() ends the updates started for the same context.
 */
package io.nlopez.smartlocation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import io.nlopez.smartlocation.location.config.LocationParams;

public class SmartLocation {
    private static final Map<Context, List<LocationListener>> started = new WeakHashMap<>();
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
        private final Context context;
        private final LocationManager locationManager;
        private LocationParams params = LocationParams.BEST_EFFORT;
        private boolean oneFix;

        LocationControl(Context context) {
            this.context = context;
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
            // The accuracy in params plays no part here; the provider depends only on what is
            // enabled. SmartLocation's LocationManager provider turns the accuracy into Criteria
            // to choose one.
            String provider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER
                    : locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER
                    : LocationManager.PASSIVE_PROVIDER;
            LocationListener locationListener = listener::onLocationUpdated;
            synchronized (started) {
                List<LocationListener> listeners = started.get(context);
                if (listeners == null) {
                    started.put(context, listeners = new ArrayList<>());
                }
                listeners.add(locationListener);
            }
            if (oneFix) {
                locationManager.requestSingleUpdate(provider, locationListener, Looper.getMainLooper());
            } else {
                locationManager.requestLocationUpdates(provider, params.getInterval(), params.getDistance(),
                        locationListener, Looper.getMainLooper());
            }
        }

        public void stop() {
            List<LocationListener> listeners;
            synchronized (started) {
                listeners = started.remove(context);
            }
            if (listeners != null) {
                for (LocationListener locationListener : listeners) {
                    locationManager.removeUpdates(locationListener);
                }
            }
        }
    }
}
