/*
 * Handles callbacks from the push-messaging base service, records each one as an analytics event
 * and logs it, and turns incoming messages into system notifications. On registration, saveToDB
 * encodes the registration id together with device, app and account details and sends them to the
 * server in a GET request. onMessage shows a notification only while the
 * "pref_is_push_notification" preference is on. The notification opens LandingActivity with the
 * message's Page and Url extras. generateNotification and saveToDB are static, so other classes
 * can call them without a service instance.
 */
package com.solnevan.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import cbo.util.SecurityEncodeHelper;
import cbo.util.UserEmailFetcher;

import com.google.android.gcm.GCMBaseIntentService;
import com.solnevan.android.activity.LandingActivity;
import com.solnevan.android.common.AppUrl;
import com.solnevan.android.policy.SharePreferencePolicy;
import com.solnevan.android.utils.GoogleAnalyticsUtil;
import com.solnevan.android.utils.HttpUtil;

import java.util.HashMap;
import java.util.Map;

public class GCMIntentService extends GCMBaseIntentService {
	
    private static final String TAG = "GCMIntentService";
    
    /**
     * Passed to the base class constructor, which uses it to register with the push sender.
     */
    public static String SENDER_ID = "716295972081";

    public GCMIntentService() {
        super(SENDER_ID);
    }
 
    /**
     * Method called on device registered
     * @param regId reg_id
     */
    @Override
    protected void onRegistered(Context context, String regId) {
        Log.i(TAG, "Device registered: regId = " + regId);
        GoogleAnalyticsUtil.SendEvent(getString(R.string.PushMessageActivity), "Registration");
        // The new registration id goes to the server on every registration; the response is only
        // logged, and nothing is retried if the request fails.
        saveToDB(context, regId);
    }
 
    /**
     * Method called on device un registred
     * */
    @Override
    protected void onUnregistered(Context context, String regId) {
        GoogleAnalyticsUtil.SendEvent(getString(R.string.PushMessageActivity), "UnRegistration");
        Log.i(TAG, "Device unregistered");
    }
 
    /**
     * Method called on Receiving a new message
     * */
    @Override
    protected void onMessage(Context context, Intent intent) {
    	
    	GoogleAnalyticsUtil.SendEvent(getString(R.string.PushMessageActivity), "Received_Message");
        Log.i(TAG, "Received message");
        SharedPreferences prefs = SharePreferencePolicy.getDefaultSharedPreferences();
    	// The default of true means notifications are shown until the user turns this preference
    	// off.
    	if (prefs.getBoolean("pref_is_push_notification", true)) {
	        // getString returns null for any of these keys missing from the message, and that null
	        // is passed on into the notification and its intent.
	        String message = intent.getExtras().getString("Message");
	        String page = intent.getExtras().getString("Page");
	        String url = intent.getExtras().getString("Url");
	        
	        GoogleAnalyticsUtil.SendEvent(getString(R.string.PushMessageActivity), "Display_Message");
	        generateNotification(context, message, page, url);
	        
	        // This flag is set only when a notification was actually shown; commit writes it
	        // synchronously before returning.
	        prefs.edit().putBoolean("pref_hot_news_seq", true).commit();
    	}
    }
 
    /**
     * Method called on Receiving a deleted message
     * */
    @Override
    protected void onDeletedMessages(Context context, int total) {
    	GoogleAnalyticsUtil.SendEvent(getString(R.string.PushMessageActivity), "Delete_Message");
        Log.i(TAG, "Received deleted messages notification");
    }
 
    /**
     * Method called on Error
     * */
    @Override
    public void onError(Context context, String errorId) {
    	GoogleAnalyticsUtil.SendEvent(getString(R.string.PushMessageActivity), "Error_Message");
        Log.i(TAG, "Received error: " + errorId);
    }
 
    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
    	GoogleAnalyticsUtil.SendEvent(getString(R.string.PushMessageActivity), "Error_Message", errorId);
        // log message
        Log.i(TAG, "Received recoverable error: " + errorId);
        // Returning the base class result keeps its retry decision for recoverable errors.
        return super.onRecoverableError(context, errorId);
    }
 
    /**
     * Method to show Notification
     * */
    public static void generateNotification(Context context, String message, String page, String url) {
    	try {
	    	NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
	        Intent notificationIntent = new Intent(context, LandingActivity.class);
	        notificationIntent.putExtra("Page", page);
	        notificationIntent.putExtra("Url", url);
	        PendingIntent intent;
	        // Android 12 and later reject a PendingIntent without an explicit mutability flag, so
	        // FLAG_IMMUTABLE is added only there.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) // API 31+
	        	intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT); // 標記 Immutable
	        else 
	        	intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
	        bigText.bigText(message);
	        // On Android 8 and later the notification appears only if a channel with this id
	        // already exists.
	        Notification notification = new NotificationCompat.Builder(context, context.getString(R.string.channel_id)).setSmallIcon(R.drawable.ic_launcher)
	        			.setDefaults(Notification.DEFAULT_ALL)
	        			.setPriority(NotificationCompat.PRIORITY_MAX)
	        			.setTicker(context.getString(R.string.app_name) + " " + context.getString(R.string.notification))
	        			.setAutoCancel(true).setContentTitle(context.getString(R.string.app_name))
						.setContentText(message)
						.setStyle(bigText)
	        			.setContentIntent(intent)
	        			.build();
	        // Both the notification id and the PendingIntent request code are 0, so each new
	        // message replaces the previous notification, and FLAG_UPDATE_CURRENT makes its intent
	        // carry the latest Page and Url.
	        mNotificationManager.notify(0, notification);
    	} catch (Exception ex) {
    		// Any failure while building or posting the notification is reported to analytics
    		// instead of crashing the service.
    		GoogleAnalyticsUtil.SendError(Thread.currentThread(), ex);
    	}
    }
    
    /**
     * Every value is run through SecurityEncodeHelper.EncodeString before it is sent; email and
     * appVersion are left null when they cannot be read, and those nulls go into the map.
     */
    public static void saveToDB(final Context context, String regId) {
    	String deviceToken = SecurityEncodeHelper.EncodeString(regId); 
        String model = SecurityEncodeHelper.EncodeString(android.os.Build.MODEL);
        String systemVersion = SecurityEncodeHelper.EncodeString(android.os.Build.VERSION.RELEASE);
        String systemName = SecurityEncodeHelper.EncodeString("Android");
        String operationSystem = SecurityEncodeHelper.EncodeString(context.getString(R.string.app_name));
        String email = null;
        String appVersion = null;
        if (UserEmailFetcher.getEmail(context) != null)
        	email = SecurityEncodeHelper.EncodeString(UserEmailFetcher.getEmail(context));
        
        try {
			PackageInfo pInfo;
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			appVersion = SecurityEncodeHelper.EncodeString(pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
    	
        Map<String, String> map = new HashMap<String, String>();
        
        try {
            map.put("deviceToken", deviceToken);
            map.put("model", model);
            map.put("systemVersion", systemVersion);
            map.put("systemName", systemName);
            map.put("operationSystem", operationSystem);
            map.put("email", email);
            map.put("appVersion", appVersion);
        } catch (Exception e) {
            GoogleAnalyticsUtil.SendError(Thread.currentThread(), e);
            return;
        }
        
        // The listener only logs the response page; no result is stored locally.
        HttpUtil.getInstance().httpGetString(AppUrl.getUrl(AppUrl.MessageID.MESSAGE_ID_RECRUIT_DEVICE_TOKEN), map, new HttpUtil.OnFinishListener() {
            @Override
            public void onFinish(String pageSource) {
            	Log.i("Token", pageSource);
            }
        }, null);
    }
}
