/*
 * Specialises the multi-select list for locations. setupViews puts a "Nearby" group with id GPS_ID
 * ahead of the loaded groups, each toggle is refused once five ids are held, and a whole-group
 * entry and its single children untick each other. Toggling the Nearby group swaps its icon and
 * tells a NearBySelectedListener. startGettingLocation, updateLocation and stopGettingLocation
 * register and remove two LocationListeners that keep the latest fix in currentLocation, and
 * getSelectedIds hands out the ids without GPS_ID.
 */
package com.solnevan.android.view.ExpandableViews;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import cbo.util.ToastHelper;

import com.solnevan.android.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExpandableLocationsView extends ExpandableButtonCheckViewWithList {
    private Location currentLocation;
    /**
     * Id of the Nearby group; it is held in selectedIdSet like any other id and counts toward the
     * five-item limit.
     */
    public static final String GPS_ID = "GPS_ID";
    private NearBySelectedListener nearBySelectedListener;

    public ExpandableLocationsView(Context context) {
        super(context);
    }

    public ExpandableLocationsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableLocationsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void refreshButtonTitle() {
        // With two or more names the count is formatted through the selected_locations string;
        // zero or one name falls back to the parent's text.
        if (selectedNameSet.size() > 1) {
            getButton().setText(getResources().getString(R.string.selected_locations, selectedNameSet.size()));
        } else {
            super.refreshButtonTitle();
        }
    }

    @Override
    protected void setupViews(JSONArray data) {
        super.setupViews(data);

        // Example: loaded groups [A, B] become [Nearby, A, B], so A moves from position 0 to 1.
        JSONObject nearbyGroup = new JSONObject();
        try {
            nearbyGroup.put(getKeyId(), GPS_ID);
            nearbyGroup.put(getKeyName(), getResources().getString(R.string.Nearby));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            JSONArray newData = new JSONArray();
            newData.put(nearbyGroup);
            for (int i = 0; i < this.data.length(); i++) {
                newData.put(this.data.getJSONObject(i));
            }
            this.data = newData;

            // A row view and an empty child list are inserted at index 0 so groupViews and
            // childViews line up with the shifted data positions.
            groupViews.add(0, LayoutInflater.from(getContext()).inflate(R.layout.locations_nearby_item, null));
            childViews.add(0, new ArrayList<View>(0));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setChildSelected(int groupPosition, int childPosition) {
        // The check runs before the toggle, so once five ids are held this returns for any child,
        // ticked or not, until the choice is cleared.
        if(checkIsMax()){
            return;
        }

        super.setChildSelected(groupPosition, childPosition);

        String childId = null;
        String groupId = null;
        String selectedName = null;
        try {
            childId = data.getJSONObject(groupPosition).getJSONArray(getKeySubList()).getJSONObject(childPosition).getString(getKeyId());
            groupId = data.getJSONObject(groupPosition).getString(getKeyId());
            selectedName = data.getJSONObject(groupPosition).getJSONArray(getKeySubList()).getJSONObject(childPosition).getString(getKeyName());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // When the group id is held after the toggle, whole-group and single-child picks are made
        // exclusive: the "0" child unticks every other child, and a tap on any other child unticks
        // child 0. Example: group "12" with children "0", "34" and "56" and "34" ticked; ticking
        // "0" adds "12" and then unticks "34" and "56". The else branch takes the "0" child to sit
        // at index 0.
        if (selectedIdSet.contains(groupId)) {
            if (childId.equals("0")) {
                try {

                    JSONArray subList = data.getJSONObject(groupPosition).getJSONArray(getKeySubList());
                    for (int i = 0; i < subList.length(); i++) {
                        String subId = subList.getJSONObject(i).getString(getKeyId());
                        if (subId.equals("0") == false) {
                            setChildCheck(groupPosition,i,false);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                setChildCheck(groupPosition,0,false);
            }

            // Run again because the extra unticks change the name count after super has already
            // set the text.
            refreshButtonTitle();
        }
    }

    @Override
    public void setGroupSelected(int groupPosition) {
        if(checkIsMax()){
            return;
        }

        super.setGroupSelected(groupPosition);

        // Group 0 is the Nearby row added in setupViews; its icon and the listener follow the new
        // state, e.g. true right after a first tap.
        if (groupPosition == 0) {
            ImageView imageView = groupViews.get(0).findViewById(R.id.ddlGroupListNearbyItem_arrow);
            imageView.setImageResource(isNearBySelected() ? R.drawable.icon_gps_highlight : R.drawable.icon_gps_selector);

            if (nearBySelectedListener != null) {
                nearBySelectedListener.onNearBySelected(isNearBySelected());
            }
        }
    }

    @Override
    public String getSelectedIds() {
        String result = super.getSelectedIds();
        // Example: {"12","GPS_ID"} joins to "12,GPS_ID," and becomes "12,".
        return result.replace(GPS_ID + ",", "");
    }

    public void updateLocation() {
        // A new fix is requested only when there is none or the last one is over 60 000 ms old.
        // Each enabled provider is asked for updates at most every 30 000 ms with no distance
        // threshold, and a toast is shown if neither provider is enabled. requestLocationUpdates
        // throws a SecurityException unless location permission is held.
        if (currentLocation == null || System.currentTimeMillis() - currentLocation.getTime() > 1 * 60 * 1000) {
            boolean isEnabled = false;
            LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (isGPSEnabled) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 30000, 0, gpsLocationListener);
                isEnabled = true;
            }

            boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (isNetworkEnabled) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 30000, 0, networkLocationListener);
                isEnabled = true;
            }

            if(isEnabled == false){
                ToastHelper.MakeShortText(getResources().getText(R.string.PleaseEnableGPS).toString());
            }
        }
    }

    /**
     * Both listeners only store the newest fix, so currentLocation holds whichever provider
     * reported last.
     */
    private final LocationListener gpsLocationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            currentLocation = location;
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }
    };

    private final LocationListener networkLocationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            currentLocation = location;
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * Removes both listeners, whose requests stay active until removed; pairs with
     * startGettingLocation or updateLocation.
     */
    public void stopGettingLocation() {
        LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(networkLocationListener);
        locationManager.removeUpdates(gpsLocationListener);
    }

    public void startGettingLocation() {
        // A fix is only requested while Nearby is ticked.
        if (selectedIdSet.isEmpty() == false && selectedIdSet.contains(GPS_ID)) {
            if (currentLocation == null || System.currentTimeMillis() - currentLocation.getTime() > 1 * 60 * 1000) {
                updateLocation();
            }
        }
    }

    public boolean isNearBySelected(){
        return selectedIdSet.contains(GPS_ID);
    }

    public void clearSelection() {
        super.clearSelection();

        // The parent's reset covers titles and ticks but not the Nearby icon, which is reset here;
        // the listener is not told.
        if (groupViews != null && groupViews.size()>0) {
            ImageView imageView = groupViews.get(0).findViewById(R.id.ddlGroupListNearbyItem_arrow);
            imageView.setImageResource(R.drawable.icon_gps_selector);
        }
    }

    /**
     * Shows the limit toast and returns true when five or more ids are held, GPS_ID included.
     */
    private boolean checkIsMax(){
        if(selectedIdSet.size()>=5){
            ToastHelper.MakeShortText(getContext().getResources().getString(R.string.location_max_five_items));
            return true;
        }else{
            return false;
        }
    }

    public Location getCurrentLocation(){
        return  currentLocation;
    }

    public NearBySelectedListener getNearBySelectedListener() {
        return nearBySelectedListener;
    }

    public void setNearBySelectedListener(NearBySelectedListener nearBySelectedListener) {
        this.nearBySelectedListener = nearBySelectedListener;
    }

    /**
     * Called after a Nearby toggle with the new state.
     */
    public interface NearBySelectedListener{
        void onNearBySelected(boolean selected);
    }
}
