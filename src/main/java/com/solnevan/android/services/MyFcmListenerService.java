/*
 * Handles Firebase Cloud Messaging events. A new device token is saved locally and reported to the
 * server. An incoming data message becomes a notification unless push notifications are switched
 * off in preferences. sendRegistrationToServer and generateNotification are static and take a
 * Context, so they can run outside the service. The delete and send-error callbacks only record
 * analytics events and log.
 */
package com.solnevan.android.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import cbo.util.SecurityEncodeHelper;
import cbo.util.UserEmailFetcher;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.solnevan.android.R;
import com.solnevan.android.activity.LandingActivity;
import com.solnevan.android.common.AppUrl;
import com.solnevan.android.policy.SharePreferencePolicy;
import com.solnevan.android.utils.GoogleAnalyticsUtil;
import com.solnevan.android.utils.HttpUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class MyFcmListenerService extends FirebaseMessagingService {
    private static final String TAG = "FirebaseMessaging";

    @Override
    public void onNewToken(String token) {
        Log.d("Token", token);
        // Saved under DEVICE_TOKEN with commit, which writes synchronously, before the token is
        // sent, so the stored copy exists even if the request fails.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editPref = sp.edit();
        editPref.putString("DEVICE_TOKEN", token);
        editPref.commit();
        sendRegistrationToServer(this, token);
        super.onNewToken(token);
    }

    //sending registration token to server
    public static void sendRegistrationToServer(Context context, String regId) {
        // Every field starts null. Each value below passes through
        // SecurityEncodeHelper.EncodeString before it is sent, and a field whose source is
        // unavailable stays null.
        String deviceToken = null;
        String model = null;
        String systemVersion = null;
        String systemName = null;
        String operationSystem = null;
        String email = null;
        String appVersion = null;

        deviceToken = SecurityEncodeHelper.EncodeString(regId);
        model = SecurityEncodeHelper.EncodeString(Build.MODEL);
        systemVersion = SecurityEncodeHelper.EncodeString(Build.VERSION.RELEASE);
        systemName = SecurityEncodeHelper.EncodeString("Android");
        operationSystem = SecurityEncodeHelper.EncodeString(context.getString(R.string.operation_system));
        // email is included only when UserEmailFetcher returns a value; otherwise the email
        // parameter maps to null.
        if (UserEmailFetcher.getEmail(context) != null)
            email = SecurityEncodeHelper.EncodeString(UserEmailFetcher.getEmail(context));

        // If the package lookup fails, appVersion stays null and the request is still sent.
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String version = pInfo.versionName;
            appVersion = SecurityEncodeHelper.EncodeString(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Seven query parameters, matching the initial capacity of 7.
        Map<String, String> params = new HashMap<String, String>(7);
        try {
            params.put("deviceToken", deviceToken);
            params.put("model", model);
            params.put("systemVersion", systemVersion);
            params.put("systemName", systemName);
            params.put("operationSystem", operationSystem);
            params.put("email", email);
            params.put("appVersion", appVersion);
        } catch (Exception e) {
            GoogleAnalyticsUtil.SendError(Thread.currentThread(), e);
            return;
        }

        // The reply is only logged.
        HttpUtil.getInstance().httpGetString(AppUrl.getUrl(AppUrl.MessageID.MESSAGE_ID_RECRUIT_DEVICE_TOKEN), params,
                new HttpUtil.OnFinishListener() {
                    @Override
                    public void onFinish(String result) {
                        Log.i("Token", "" + result);
                    }
                }, null);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only the data payload is read; generateNotification uses its Message, Page and Url keys.
        Map<String, String> data = remoteMessage.getData();
        Log.i("FCM remoteMessage", data.toString());
        SharedPreferences preferences = SharePreferencePolicy.getDefaultSharedPreferences();
        // Defaults to true, so notifications show until false is stored under this key.
        boolean isNotify = preferences.getBoolean(SharePreferencePolicy.PrefMyAccount.PREF_IS_PUSH_NOTIFICATION, true);
        if (isNotify) {
            generateNotification(this, data);
            GoogleAnalyticsUtil.SendEvent(getString(R.string.PushMessageActivity), "Display_Message");
            // Set to true after each notification shown; nothing is written when notifications are
            // off.
            preferences.edit().putBoolean(SharePreferencePolicy.PrefMyAccount.PREF_HOT_NEWS_SEQ, true).commit();
        }
    }

    @Override
    public void onDeletedMessages() {
        // Called when the FCM server dropped pending messages; records a Delete_Message analytics
        // event.
        super.onDeletedMessages();
        GoogleAnalyticsUtil.SendEvent(getString(R.string.PushMessageActivity), "Delete_Message");
        Log.i(TAG, "Received deleted messages notification");
    }

    @Override
    public void onSendError(String s, Exception e) {
        // Reports a failed upstream message from this device as an Error_Message event.
        super.onSendError(s, e);
        GoogleAnalyticsUtil.SendEvent(getString(R.string.PushMessageActivity), "Error_Message");
        Log.i(TAG, "Send error: " + e.getMessage());
    }

    /**
     * Builds and posts one notification from the Message text, opening LandingActivity with Page
     * and Url extras. Any exception is swallowed, so a failure shows nothing.
     */
    public static void generateNotification(Context context, Map<String, String> remoteMessage) {
        try {
            String msg = remoteMessage.get("Message");
            String pageName = remoteMessage.get("Page");
            String pageUrl = remoteMessage.get("Url");
            Intent notificationIntent = new Intent(context, LandingActivity.class);
            //Add extra in intent to open specific Page
            notificationIntent.putExtra("Page", TextUtils.isEmpty(pageName) ? "Notification" : pageName);
            notificationIntent.putExtra("Url", pageUrl);
            PendingIntent intent;
            // A random request code keeps each notification's PendingIntent distinct. Extras do
            // not count toward PendingIntent equality, so with a shared code FLAG_UPDATE_CURRENT
            // would rewrite the extras of earlier notifications still on screen.
            int requestCode = new Random().nextInt();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Android 12 and later require an explicit mutability flag.
                intent = PendingIntent.getActivity(context, requestCode, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                intent = PendingIntent.getActivity(context, requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(msg);
            // setPriority is called twice, and the later PRIORITY_HIGH call overwrites
            // PRIORITY_MAX.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.channel_id))
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setTicker(context.getString(R.string.app_name) + " " + context.getString(R.string.notification))
                    .setAutoCancel(true)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(msg)
                    .setStyle(bigTextStyle)
                    .setContentIntent(intent)
                    .setPriority(NotificationCompat.PRIORITY_HIGH);

            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
            Random random = new Random();
            // A random id makes each message add a new notification rather than replace an earlier
            // one, unless two random ids happen to collide.
            notificationManagerCompat.notify(random.nextInt(), builder.build());
        } catch (Exception e) {
        }
    }

}
