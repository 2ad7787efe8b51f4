/*
 * Two connectivity probes: one asks the system whether an active network is connected, and the
 * other sends an HTTP GET to a URL and reports whether it answers 200.
 */
package cbo.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkUtil {
	public static boolean checkNetState(Context cont) {

	    ConnectivityManager connectivityManager 
	         = (ConnectivityManager) cont.getSystemService(Context.CONNECTIVITY_SERVICE);
	    if (connectivityManager == null) {
	    	return false;
	    }
	    NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
	    if (activeNetwork != null) { // connected to the Internet
	        if (activeNetwork.isConnected()) {
	        	return true;
	        }
	    } else { // not connected to the Internet
	    	return false;
	    }
	    
	    return false;
	}
	
	public static boolean isConnect(String url) {
		boolean result = false;
		
		// Null or empty URLs return false without a request. Only the connect phase has a 2000 ms
		// timeout, and reading the response has none. Any exception, including the one Android
		// raises for network use on the main thread, gives false.
		if (url != null && url.length() > 0) {
			HttpURLConnection connection = null;
			try {
				URL u = new URL(url);
				
				connection = (HttpURLConnection)u.openConnection();
				connection.setConnectTimeout(2000);
				
				int response = connection.getResponseCode();
				
				if (response == HttpURLConnection.HTTP_OK) {
			        result = true;
			    }
			} catch (Exception e) {
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}
		
		return result;
	}
}
