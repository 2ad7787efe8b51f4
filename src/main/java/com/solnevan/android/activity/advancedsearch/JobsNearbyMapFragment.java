/*
 * Shows a map overlay centred on the device location, with one marker labelled by the number of
 * nearby jobs, plus a banner text. The host passes the nearby-jobs JSON through setJobsNearbyJson.
 * onStart reads the Jobs array and banner from it, and onMapReady later builds the marker from the
 * same fields. Tapping the marker opens JobsNearbyActivity and removes this fragment; the cancel
 * area and the close button only remove it.
 */
package com.solnevan.android.activity.advancedsearch;

import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.solnevan.android.R;
import com.solnevan.android.base.BaseFragment;
import com.solnevan.android.managers.EasyLocationManager;
import com.solnevan.android.utils.BitmapUtil;
import com.solnevan.android.utils.GoogleAnalyticsUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JobsNearbyMapFragment extends BaseFragment implements OnMapReadyCallback,View.OnClickListener,GoogleMap.OnMarkerClickListener {

    private GoogleMap mMap;
    private JSONObject jobsNearbyJson;
    private TextView jobsAroundYouTextView;
    private JSONArray jobs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        return inflater.inflate(R.layout.jobs_nearby_map, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        jobsAroundYouTextView = (TextView) findViewById(R.id.jobsAroundYou_textView);
        
        // map fragment
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapFragment_layout);
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(R.id.mapFragment_layout,mapFragment);
            transaction.commit();
        }
        mapFragment.getMapAsync(this);
        
        findViewById(R.id.cancelArea).setOnClickListener(this);
        findViewById(R.id.close_button).setOnClickListener(this);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        updateJobsNearbyData();
    }
    
    /**
     * Fills jobs and the banner from jobsNearbyJson. With no JSON set, getString throws a
     * NullPointerException that the last catch clause handles, so the banner text ends up null.
     */
    public void updateJobsNearbyData(){
        if (jobsNearbyJson != null) {
            try {
                jobs = jobsNearbyJson.getJSONArray("Jobs");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        
        String MapBannerMsg = null;
        int total = 0;
        try {
            MapBannerMsg = jobsNearbyJson.getString("MapBannerMsg");
            total = jobsNearbyJson.getInt("Total");
        } catch (JSONException e) {
            e.printStackTrace();
        }catch (Exception e) {
           e.printStackTrace();
       }
        
        // A server message takes priority. Otherwise a total above zero, say 37, gives the
        // jobs_around_you string formatted with 37. A zero total leaves the banner with the
        // server's empty or null text.
        if (TextUtils.isEmpty(MapBannerMsg) && total > 0) {
            MapBannerMsg = getString(R.string.jobs_around_you, total);
        }
        jobsAroundYouTextView.setText(MapBannerMsg);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        mMap = googleMap;
        Location location = EasyLocationManager.getInstance(getActivity()).getLocation();
        if(location != null){
            LatLng jobsNearbyLocation = new LatLng(location.getLatitude(),location.getLongitude());
            View map_maker = LayoutInflater.from(getContext()).inflate(R.layout.map_maker, null);
            // The count is written only when jobs holds entries, which needs updateJobsNearbyData
            // or setJobs to have run first. Otherwise the marker keeps its layout's default text.
            if(jobs != null && jobs.length()>0){
                TextView marker_textView = (TextView) map_maker.findViewById(R.id.marker_text);
                int numberOfJobsFound = 0;
                try {
                    numberOfJobsFound = jobsNearbyJson.getInt("Total");
                } catch (JSONException e) {
                
                    e.printStackTrace();
                }
                // Totals below 10000 are shown as digits, so 250 gives "250"; a total of 10000 or
                // more gives "N+".
                if(numberOfJobsFound < 10000){
                    marker_textView.setText(numberOfJobsFound + "");
                }else{
                    marker_textView.setText("N+");
                }
            }
            // The inflated marker layout is drawn into a bitmap because marker icons take a bitmap
            // descriptor, not a view.
            Bitmap bitmap = BitmapUtil.convertViewToBitmap(map_maker);
            mMap.addMarker(new MarkerOptions()
                .position(jobsNearbyLocation)
                .icon(BitmapDescriptorFactory.fromBitmap(bitmap))).showInfoWindow();
            // Centres the camera on the device position at zoom level 16.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(jobsNearbyLocation, 16));
        }
        
        mMap.setOnMarkerClickListener(this);
    }

    @Override
    public void onClick(View v) {

        switch(v.getId()){
            // There is no break here, so the cancel area falls through to the close-button case
            // and both remove the fragment.
            case R.id.cancelArea:
                
            case R.id.close_button:
                getFragmentManager().beginTransaction().remove(this).commit();
                break;
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        GoogleAnalyticsUtil.SendEvent(getString(R.string.JobsNearbyMap),"job_nearby_map");
        startActivity(new Intent(getActivity(),JobsNearbyActivity.class));
        getFragmentManager().beginTransaction().remove(this).commit();
        // Returning false lets the map also run its default marker-click handling after this one.
        return false;
    }
    
    public JSONArray getJobs() {
        return jobs;
    }

    public void setJobs(JSONArray jobs) {
        this.jobs = jobs;
    }
    
    public JSONObject getJobsNearbyJson() {
        return jobsNearbyJson;
    }

    public void setJobsNearbyJson(JSONObject jobsNearbyJson) {
        this.jobsNearbyJson = jobsNearbyJson;
    }
}
