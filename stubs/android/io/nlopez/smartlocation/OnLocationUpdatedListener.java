/*
 * Stand-in for SmartLocation's OnLocationUpdatedListener (io.nlopez.smartlocation), which no
 * registry serves: receives each location fix.
 */
package io.nlopez.smartlocation;

import android.location.Location;

public interface OnLocationUpdatedListener {
    void onLocationUpdated(Location location);
}
