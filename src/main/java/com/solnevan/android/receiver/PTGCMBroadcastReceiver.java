/*
 * Points the GCM broadcast receiver at the intent service that handles incoming messages, given by
 * its fully qualified class name.
 */
package com.solnevan.android.receiver;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class PTGCMBroadcastReceiver extends GCMBroadcastReceiver {
	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		return "com.solnevan.android.GCMIntentService";
	}
}
