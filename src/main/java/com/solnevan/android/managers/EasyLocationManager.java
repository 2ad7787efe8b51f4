/*
 * Wraps device location access for an activity: it checks whether a provider is on and permission
 * is granted, asks for fine-location permission, starts and stops SmartLocation updates, and sends
 * the user to the system location settings. A lazily created singleton holds the current activity,
 * the listener that receives fixes and the last fix. startUpdateLocation stores the listener,
 * checks provider and permission, then starts SmartLocation, whose callback saves each fix and
 * forwards it to whichever listener is stored at that moment. The static quick helpers run these
 * steps through getInstance.
 */
package com.solnevan.android.managers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.nlopez.smartlocation.SmartLocation;
import io.nlopez.smartlocation.SmartLocation.LocationControl;
import io.nlopez.smartlocation.location.config.LocationParams;

// Usage:
// 1. quickStart(MainActivity.this, location -> { });
// 2. quickStartForSingleLocation
// 3. setLocationListener
// 4. quickStop
public class EasyLocationManager {
  /**
   * Request code passed to requestPermissions, so the activity can match the permission result to
   * this request.
   */
  public static final int REQUEST_CODE_ACCESS_LOCATION = 0x200;
  private final static String TAG = EasyLocationManager.class.getSimpleName();
  /**
   * volatile so the double-checked locking in getInstance publishes a fully constructed instance
   * to other threads.
   */
  private static volatile EasyLocationManager myLocationManager = null;
  private Activity activity;
  private LocationListener locationListener;
  private Location lastLocation;

  /**
   * Returns null while no instance exists and activity is null. Once the instance exists, each
   * call with a non-null activity replaces the stored one, so later starts, stops and permission
   * requests use the most recently passed activity.
   */
  public static EasyLocationManager getInstance(Activity activity) {
    if (myLocationManager == null) {
      synchronized (EasyLocationManager.class) {
        if (myLocationManager == null && activity != null) {
          myLocationManager = new EasyLocationManager(activity);
        }
      }
    } else if (activity != null) {
      myLocationManager.activity = activity;
    }
    return myLocationManager;
  }

  private EasyLocationManager(Activity activity) {
    this.activity = activity;
  }

  /**
   * True only when a GPS or network provider is on and either fine or coarse permission is
   * granted.
   */
  public static boolean checkAllowedAppUseLocation(Context context) {
    return isLocationEnabled(context) && checkAccessLocationPermission(context);
  }

  public static boolean checkAccessLocationPermission(Context context) {
    LocationManager locationManager
      = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
    return ContextCompat.checkSelfPermission(
      context,
      Manifest.permission.ACCESS_FINE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED ||
      ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.ACCESS_COARSE_LOCATION
      ) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Asks only for fine location, and only when it is not yet granted, so a device with just coarse
   * permission is still asked. The user's answer arrives later in the activity's permission result
   * callback, not as a return value.
   */
  public void requestAccessLocationPermission() {
    LocationManager locationManager
      = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
    if (ContextCompat.checkSelfPermission(
      activity,
      Manifest.permission.ACCESS_FINE_LOCATION
    ) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(
        activity,
        new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
        REQUEST_CODE_ACCESS_LOCATION);
    }
  }

  /**
   * Starts SmartLocation updates with best-effort accuracy and the given minTime and minDistance,
   * or a single fix when isSingle is true.
   * The listener is stored before the checks, so it is set even when this returns false because
   * location is off or permission is missing. A null listener is replaced by one that only logs.
   */
  @SuppressLint("MissingPermission")
  public boolean startUpdateLocation(long minTime, float minDistance, LocationListener listener,
                                     boolean isSingle) {
    locationListener = listener == null ? new EasyLocationListener() {
      @Override
      public void onLocationChanged(Location location) {
        Log.d(TAG, location.getLatitude()
                     + ", " + location.getLongitude()
                     + ", Provider:" + location.getProvider()
                     + ", Accuracy:" + location.getAccuracy());
      }
    } : listener;

    // Returns false after the listener is stored; no updates start and lastLocation is unchanged.
    if (!isLocationEnabled(activity) || !checkAccessLocationPermission(activity)) {
      return false;
    }
    LocationControl locationControl = SmartLocation.with(activity)
                                                   .location()
                                                   .config(new LocationParams.Builder()
                                                     .setAccuracy(LocationParams.BEST_EFFORT.getAccuracy())
                                                     .setInterval(minTime)
                                                     .setDistance(minDistance)
                                                     .build());
    // oneFix is set on the control before start so the request is for a single location.
    if (isSingle) {
      locationControl.oneFix();
    }
    // The callback reads the locationListener field on each fix, so setLocationListener after
    // starting redirects later fixes. lastLocation is set first, so getLocation already returns
    // the new fix inside the listener.
    locationControl.start(location -> {
      lastLocation = location;
      Log.d(TAG, "Get location successfully");
      if (locationListener != null) {
        locationListener.onLocationChanged(location);
      }
    });
    Log.d(TAG, "startUpdateLocation");
    return true;
  }

  /**
   * Unregisters the stored listener from the platform LocationManager and stops SmartLocation for
   * the stored activity; the listener and the last location stay stored.
   */
  public void stopUpdateLocation() {
    if (locationListener != null) {
      LocationManager locationManager
        = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
      locationManager.removeUpdates(locationListener);
    }
    SmartLocation.with(activity).location().stop();
    Log.d(TAG, "stopUpdateLocation");
  }

  /**
   * Last fix from a running or earlier session, or a value set with setLastLocation; null if
   * neither exists.
   */
  public Location getLocation() {
    if (lastLocation != null) {
      return lastLocation;
    }
    return null;
  }

  public void setLastLocation(Location location) {
    this.lastLocation = location;
  }

  public LocationListener getLocationListener() {
    return locationListener;
  }

  public void setLocationListener(LocationListener locationListener) {
    this.locationListener = locationListener;
  }

  /**
   * Supplies empty status and provider callbacks so subclasses only implement onLocationChanged.
   */
  public abstract static class EasyLocationListener implements LocationListener {
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}
  }

  /**
   * Continuous updates with the static minTime and minDistance as they are at call time.
   */
  public static boolean quickStart(Activity activity, LocationListener locationListener) {
    return getInstance(activity)
      .startUpdateLocation(minTime, minDistance, locationListener, false);
  }

  public static boolean quickStartForSingleLocation(Activity activity,
                                                    LocationListener locationListener) {
    // Zero interval and distance plus oneFix ask for a single location.
    return getInstance(activity)
      .startUpdateLocation(0, 0, locationListener, true);
  }

  public static void quickStop(Activity activity) {
    getInstance(activity).stopUpdateLocation();
  }

  /**
   * Static counterpart of stopUpdateLocation for a listener registered with the platform
   * LocationManager; null is ignored.
   */
  public static void removeListener(Context context, LocationListener listener) {
    if (listener != null) {
      LocationManager locationManager
        = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
      locationManager.removeUpdates(listener);
    }
  }

  /**
   * Checks only the GPS and network providers; true if either is on.
   */
  public static boolean isLocationEnabled(Context context) {
    LocationManager locationManager
      = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
    return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
           locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
  }

  /**
   * Defaults read by quickStart on every call; because they are public and mutable, a change
   * affects later quickStart calls, not updates already running.
   */
  public static float minDistance = 500;
  public static long minTime = 2000;

  /**
   * Shows a dialog that back or an outside tap cannot dismiss. The neutral button only closes it,
   * and the positive one opens the system location settings through startActivityForResult with
   * resultCode, so the activity can recheck isLocationEnabled in onActivityResult.
   */
  public static void showLocationSettingDialog(Activity activity, String title,
                                               String neutralText, String okText,
                                               int resultCode) {
    new AlertDialog.Builder(activity)
      .setMessage(title)
      .setNeutralButton(neutralText,
                        null)
      .setPositiveButton(okText, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
          Intent intent = new Intent();
          intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
          activity.startActivityForResult(intent, resultCode);
        }
      })
      .setCancelable(false)
      .create()
      .show();
  }
}
