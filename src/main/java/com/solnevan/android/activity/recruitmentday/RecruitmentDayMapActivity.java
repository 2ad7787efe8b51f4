/*
 * Shows recruitment-day locations as markers on a Google map, with an info window whose button can
 * dial a listed phone number. onCreate reads the order ids from the launching intent and asks for
 * the map. Once onMapReady delivers it, a first info-window adapter is set and
 * LoadRecruitmentDayMapTask posts the id list to the server. The task parses each returned entry
 * into a map keyed as the class comment lists and stores it in recruitmentDayMapList, which the
 * background and UI threads share. On success onPostExecute adds one marker per entry, then
 * replaces the info window, its views and the touch listener with versions that look up phone
 * numbers by marker id.
 */
package com.solnevan.android.activity.recruitmentday;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cbo.util.ToastHelper;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.solnevan.android.R;
import com.solnevan.android.activity.BaseActivity;
import com.solnevan.android.common.AppUrl;
import com.solnevan.android.others.apache_http.BasicNameValuePair;
import com.solnevan.android.others.apache_http.NameValuePair;
import com.solnevan.android.others.apache_http.NameValuePairListConverter;
import com.solnevan.android.utils.GoogleAnalyticsUtil;
import com.solnevan.android.utils.HttpUtil;
import com.solnevan.android.utils.OnInfoWindowElemTouchListener;
import com.solnevan.android.utils.view.MapWrapperLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

// order of keys for tuplets : "OrderId" , "X" , "Y" , "CompanyName" , "Address" , "Tels"
public class RecruitmentDayMapActivity extends BaseActivity  implements OnMapReadyCallback
{
	/**
	 * Used only as the analytics label and screen-name suffix; the server request sends
	 * orderIdList instead.
	 */
	private String orderId ;
	private String orderIdList ;
	private GoogleMap mMap;
	
	/**
	 * Filled in doInBackground, then read on the UI thread by onPostExecute and later by the
	 * info-window adapter; index i matches the i-th marker added.
	 */
	private ArrayList< Map< String , Object > > recruitmentDayMapList = null ;
	
	
	/**
	 * Views of the inflated info window. onMapReady sets them, and onPostExecute re-inflates and
	 * reassigns them; only onPostExecute sets infoTelText.
	 */
	private TextView infoTitle ;
	private TextView infoTelText ;
	private Button infoTel ;
	private TextView infoSnippet;
	private ViewGroup infoWindow;
	private OnInfoWindowElemTouchListener infoTelListener ;

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState) ;
		setContentView(R.layout.recruitmentday_map_view) ;
		setTitleBarWithTitle(getText(R.string.recruitment_day)) ;
		
		Intent intent = getIntent() ;
		orderId = intent.getStringExtra("OrderId") ;
		orderIdList = intent.getStringExtra("OrderIdList") ;
		
		SupportMapFragment mapFragment = ( SupportMapFragment ) getSupportFragmentManager().findFragmentById(R.id.recruitmentDayMap_map);
		// The data load starts in onMapReady, so onPostExecute always has mMap for the markers.
		mapFragment.getMapAsync(this);
	}
	/**
	 * Scales by screen density and adds 0.5 before the int cast truncates, so the result rounds to
	 * nearest: 59 dp at density 1.5 gives 88.5 + 0.5 = 89.
	 */
	public static int getPixelsFromDp ( Context context, float dp )
	{
		final float scale = context.getResources().getDisplayMetrics().density;
		return ( int ) ( dp * scale + 0.5f ) ;
	}
	@Override
	public void onMapReady ( GoogleMap googleMap )
	{
		mMap = googleMap ;
		MapWrapperLayout mapWrapperLayout = ( MapWrapperLayout ) findViewById(R.id.map_relative_layout) ;
        // MapWrapperLayout initialization
        mapWrapperLayout.init ( mMap, getPixelsFromDp ( this, 39 + 20 ) ) ;
        
        infoWindow = ( ViewGroup ) getLayoutInflater().inflate (R.layout.map_info_window , null ) ;
        infoTitle = ( TextView ) infoWindow.findViewById ( R.id.mapInfoWindow_title ) ;
        infoTel = ( Button ) infoWindow.findViewById ( R.id.mapInfoWindow_tel ) ;
        infoSnippet = ( TextView ) infoWindow.findViewById ( R.id.mapInfoWindow_snippet ) ;
        // Touches on the button go through this listener; setMarker in getInfoContents gives it
        // the marker whose window is showing, and onClickConfirmed receives that marker.
        infoTelListener = new OnInfoWindowElemTouchListener ( infoTel )
        {
            @Override
            protected void onClickConfirmed ( View v , Marker marker )
            {
                // Here we can perform some action triggered after clicking the button
            	ToastHelper.MakeLongText ( marker.getTitle() + " Tel.") ;
            }
        } ;
        infoTel.setOnTouchListener ( infoTelListener ) ;
        
        mMap.setInfoWindowAdapter ( new GoogleMap.InfoWindowAdapter()
        {
            // Returning null keeps the map's default window frame and makes the map call
            // getInfoContents for the inner view.
            @Override
            public View getInfoWindow ( Marker marker )
            {
                return null ;
            }

            @Override
            public View getInfoContents ( Marker marker )
            {
                // Setting up the infoWindow with current's marker info
                infoTitle.setText ( marker.getTitle() ) ;
                infoSnippet.setText ( marker.getSnippet() ) ;
                infoTelListener.setMarker ( marker ) ;

                // We must call this to set the current marker and infoWindow references
                // to the MapWrapperLayout
                mapWrapperLayout.setMarkerWithInfoWindow(marker, infoWindow) ;
                return infoWindow ;
            }
        }) ;
        
		// This adapter and these views stay in use only until a successful load replaces them in
		// onPostExecute.
		LoadRecruitmentDayMapTask loadTask = new LoadRecruitmentDayMapTask() ;
		loadTask.execute() ;
	}
	private class LoadRecruitmentDayMapTask extends AsyncTask< Void , Void , Void >
	{
		/**
		 * isValid starts false and message null, so onPostExecute takes the error branch unless
		 * IsValid is read as true and nothing later throws.
		 */
		boolean isValid ;
		String message ;
		Exception ex = null ;
		
		@Override
		protected void onPreExecute ()
		{
			showLoadView( 99 ) ;
		}

		@Override
		protected Void doInBackground ( Void ... params )
		{
			// A fresh list for each run. Entries appended before a parse failure stay in it, but
			// ex then sends onPostExecute to the error branch.
			recruitmentDayMapList = new ArrayList<Map<String,Object>>() ;
			
			List< NameValuePair > pairs = new ArrayList< NameValuePair >(1) ;
			pairs.add( new BasicNameValuePair( "OrderIdList" , orderIdList )) ;
			
			try
			{
	        	HttpUtil http = HttpUtil.getInstance() ;
	        	String url = AppUrl.getUrl( 122 ) ;
	        	Map< String , String > postValue = NameValuePairListConverter.toMap(pairs) ;
	        	// A blocking POST, which is why this runs off the UI thread; the only form field
	        	// is OrderIdList.
	        	String jStr = http.syncPostString(  url , postValue ) ;
	        	
				JSONTokener jTokener = new JSONTokener( jStr ) ;
				// The cast throws if the body is not a JSON object, and the catch below turns that
				// into the error message.
				JSONObject jObj = ( JSONObject ) jTokener.nextValue() ;
				
				// If an exception is thrown before this line, isValid keeps its default false.
				// Then onPostExecute takes the error branch, with a general error when no message
				// was read.
				isValid = jObj.getBoolean( "IsValid" ) ;
				// Message is required: if it is missing, getString throws even when IsValid was
				// true, and the load fails.
				message = jObj.getString( "Message" ) ;
				
				// Each entry must carry all six keys; getString and getDouble throw on a missing
				// key, failing the whole load.
				JSONArray jArr = jObj.getJSONArray( "Maps" ) ;
				for ( int i = 0 ; i < jArr.length() ; i++ )
				{
					JSONObject val = jArr.getJSONObject( i ) ;
					Map< String , Object > map = new HashMap< String , Object >( 6 ) ;
					
					map.put ( "OrderId" , val.getString( "OrderId" )) ;
					// X and Y are stored as Double, and onPostExecute casts them back to build the
					// LatLng.
					map.put ( "X" , val.getDouble( "X" )) ;
					map.put ( "Y" , val.getDouble( "Y" )) ;
					map.put ( "CompanyName" , val.getString( "CompanyName" )) ;
					map.put ( "Address" , val.getString( "Address" )) ;
					// Tels is kept as raw text; for an array value that is its JSON text, which
					// getInfoContents later strips of brackets and quotes.
					map.put ( "Tels" , val.getString( "Tels" )) ;
					
					recruitmentDayMapList.add( map ) ;
				}
			}
			catch ( Exception e )
			{
				this.ex = e ;
				// A server Message read before the failure is kept; otherwise the generic
				// cannot_get_data text is shown.
				if ( TextUtils.isEmpty( this.message ) ) this.message = getString( R.string.cannot_get_data ) ;
				Log.e( "RecruitmentDayMap" , "Loading map data failed" , e ) ;
			}
			
			return null ;
		}
		@Override
		protected void onPostExecute ( Void result )
		{
			hideLoadView(  ) ;
			
			// A caught exception or IsValid false shows message in a toast and adds no markers.
			if ( ex != null || !isValid )
			{
				ToastHelper.MakeLongText ( message ) ;
			}
			else
			{
				// With an empty list no markers are added, and the adapter set in onMapReady
				// stays.
				if ( recruitmentDayMapList != null && recruitmentDayMapList.size() > 0 )
				{
					// Marker ids in the order they were added, parallel to recruitmentDayMapList,
					// so indexOf on a marker id gives its entry index.
					final ArrayList< String > markerId = new ArrayList< String >() ;
					
					for ( int i = 0 ; i < recruitmentDayMapList.size() ; i++ )
					{
						// X is used as the latitude and Y as the longitude.
						LatLng position = new LatLng 
								( 
									( ( Double ) recruitmentDayMapList.get(i).get("X")) , 
									( ( Double ) recruitmentDayMapList.get(i).get("Y")) 
								) ;
						Marker marker = mMap.addMarker 
								(
									new MarkerOptions()
										.position ( position )
										.title	  ( recruitmentDayMapList.get(i).get("CompanyName").toString() )
										.snippet  ( recruitmentDayMapList.get(i).get("Address").toString() )
										.icon 	  ( BitmapDescriptorFactory.fromResource ( R.drawable.recruitmentday_pin ) )
								) ;
						markerId.add( marker.getId() ) ;
						
						CameraUpdate myLocation = CameraUpdateFactory.newLatLng ( position ) ;
						// The camera moves to each marker in turn, so it ends centred on the last
						// entry; newLatLng leaves the zoom unchanged.
						mMap.moveCamera( myLocation ) ;
					}
					
					// The wrapper is initialised again and the info window re-inflated, so the
					// adapter below works with views that include infoTelText.
					final MapWrapperLayout mapWrapperLayout = (MapWrapperLayout) findViewById(R.id.map_relative_layout);
					
					// MapWrapperLayout initialization
			        mapWrapperLayout.init(mMap, getPixelsFromDp(RecruitmentDayMapActivity.this, 39 + 20));

			        infoWindow = (ViewGroup) getLayoutInflater().inflate(R.layout.map_info_window, null);
			        infoTitle = (TextView) infoWindow.findViewById(R.id.mapInfoWindow_title);
			        infoTelText = ( TextView ) infoWindow.findViewById(R.id.mapInfoWindow_telText) ;
			        infoTel = (Button) infoWindow.findViewById(R.id.mapInfoWindow_tel);
			        infoSnippet = (TextView) infoWindow.findViewById(R.id.mapInfoWindow_snippet);
			        
			        infoTelListener = new OnInfoWindowElemTouchListener ( infoTel )
			        {
			            @Override
			            protected void onClickConfirmed ( View view , Marker marker )
			            {
			                // Dial the first of the comma-separated numbers on the button
			            	String [] telNumbers = (( Button ) view ).getText().toString().split( "," ) ;
			            	
			            	Intent intent = new Intent ( Intent.ACTION_DIAL ) ;
			                Uri uri = Uri.fromParts ( "tel" , telNumbers [ 0 ] , "#" ) ;
			                intent.setData( uri ) ;
			                try {
			                	// A missing dialer is only logged, and the analytics event below
			                	// is still sent.
			                	startActivityForResult( intent , 0 ) ;
			                } catch ( ActivityNotFoundException e ) {
			                	e.printStackTrace() ;
			                }

			                GoogleAnalyticsUtil.SendEvent 
			    	            (
			    	            	getString ( R.string.RecruitmentDayMapActivity ) ,
			    	            	getString ( R.string.Click , "TelCall" ) ,
			    	            	orderId
			    	            ) ;
			            }
			        } ;
			        infoTel.setOnTouchListener ( infoTelListener ) ;

			        mMap.setInfoWindowAdapter ( new GoogleMap.InfoWindowAdapter()
			        {
			            @Override
			            public View getInfoWindow ( Marker marker )
			            {
			                return null;
			            }

			            @Override
			            public View getInfoContents ( Marker marker )
			            {
			            	String snippet = marker.getSnippet() ;
			            	// Finds the entry by the marker's position in markerId and cleans
			            	// Tels: the text ["111","222"] becomes "111","222" here and 111,222
			            	// after the quote removal below.
			            	String tel = recruitmentDayMapList.get( markerId.indexOf( marker.getId() )).get( "Tels" ).toString().replace("[", "").replace("]", "") ;
			            	
			            	// Setting up the infoWindow with current's marker info
			                infoTitle.setText ( marker.getTitle() ) ;
			                
			                if ( snippet == null || snippet.equals( "" ) )
			                {
			                	infoSnippet.setVisibility( View.GONE ) ;
			                }
			                else
			                {
			                	infoSnippet.setVisibility( View.VISIBLE ) ;
			                	infoSnippet.setText( snippet ) ;
			                }

			                // "null" is what getString returns for a JSON null Tels, so that case
			                // also hides the phone row.
			                if ( tel == null || tel.equals( "" ) || tel.equals( "null" ))
			                {
			                	infoTel.setVisibility( View.GONE ) ;
			                	infoTelText.setVisibility( View.GONE ) ;
			                }
			                else
			                {
			                	tel = tel.replaceAll( "\"" , "" ) ;
			                	infoTelText.setVisibility( View.VISIBLE ) ;
			                	infoTel.setVisibility( View.VISIBLE ) ;
			                	infoTel.setText( tel ) ;
			                	infoTel.setOnTouchListener ( infoTelListener ) ;
			                }
			                // Set on every call, even when the button is hidden, so a confirmed
			                // click receives the marker of the window now shown.
			                infoTelListener.setMarker ( marker ) ;

			                // We must call this to set the current marker and infoWindow references to the MapWrapperLayout
			                mapWrapperLayout.setMarkerWithInfoWindow( marker , infoWindow ) ;
			                return infoWindow ;
			            }
			        }) ;
				}
				
			}
		}
	}
	
	@Override
	public void onResume ()
	{
		super.onResume () ;
		
        // The screen name joins the activity name string, an underscore and orderId; a missing
        // extra gives a "null" suffix.
        GoogleAnalyticsUtil.SendScreenView
        	(
        		getString ( R.string.RecruitmentDayMapActivity ) + "_" + orderId ,
				this
        	) ;
	}
}
