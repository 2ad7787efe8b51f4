/*
 * Startup screen that registers services, settles the UI language and loads startup data before
 * opening MainActivity. On create it sends a screen view, creates the notification channel and
 * checks Google Play services, sending the messaging token only when they are available. With a
 * stored language, loading starts at once. Otherwise permissions are requested, the location
 * setting is checked and a language choice is shown, and picking one starts loading. Loading asks
 * for one location fix and checks the app version; only the latest version goes on to fetch
 * landing JSON, then background JSON, and then opens MainActivity.
 */
package com.solnevan.android.activity;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.solnevan.android.R;
import com.solnevan.android.common.AppUrl;
import com.solnevan.android.common.AppVersionChecking;
import com.solnevan.android.common.Flavor;
import com.solnevan.android.data.UserData;
import com.solnevan.android.managers.EasyLocationManager;
import com.solnevan.android.services.MyFcmListenerService;
import com.solnevan.android.utils.AppInfo;
import com.solnevan.android.utils.DialogUtil;
import com.solnevan.android.utils.GoogleAnalyticsUtil;
import com.solnevan.android.utils.HttpUtil;
import com.solnevan.android.utils.Language;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class LandingActivity extends BaseActivity implements LocationListener {

    /**
     * Request code handed to the Play services error dialog.
     */
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.landing_view);

        // Services are set up first, so checkPlayServices reads the stored language before the
        // picker can set one.
        setupServices();
        initViews();
    }

    private void setupServices() {
        GoogleAnalyticsUtil.SendScreenView(getString(R.string.LandingActivity), this);

        createNotificationChannel();
        checkPlayServices();
    }

    private void initViews() {
        String language = Language.GetLanguageString(this);
        // A stored language skips the picker: the locale from Language.getDefaultLanguage is
        // applied and loading starts.
        if (!TextUtils.isEmpty(language)) {
            Language.switchLanguage(this, Language.getDefaultLanguage(this));
            startLoading();
            return;
        }

        // Permissions and the location check run only when no language is stored, on the path that
        // shows the picker.
        requestPermissions();
        checkLocationService();

        final LinearLayout languageLayout = (LinearLayout) findViewById(R.id.landing_languageLayout);
        TextView engView = (TextView) findViewById(R.id.landing_english);
        TextView zhView = (TextView) findViewById(R.id.landing_chinese);
        final ImageView landingImage = (ImageView) findViewById(R.id.landing_bgImage);
        // The background image is hidden while the language row shows, and either choice restores
        // it.
        landingImage.setVisibility(View.GONE);
        languageLayout.setVisibility(View.VISIBLE);

        // Both choices hide the picker, switch to their locale and start loading; only the locale
        // differs.
        engView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                languageLayout.setVisibility(View.GONE);
                landingImage.setVisibility(View.VISIBLE);
                Language.switchLanguage(LandingActivity.this, new Locale("en"));
                startLoading();
            }
        });
        zhView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                languageLayout.setVisibility(View.GONE);
                landingImage.setVisibility(View.VISIBLE);
                Language.switchLanguage(LandingActivity.this, new Locale("zh"));
                startLoading();
            }
        });
    }

    /**
     * Below API 23 permissions are granted at install, so nothing is requested. From API 33
     * posting notifications is a runtime permission too, so it joins the two location permissions.
     * Both calls use request code 0.
     */
    private void requestPermissions() {
        // Request app required permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS}, 0);
            else
                requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
        }
    }

    private void createNotificationChannel() {
        // Notification channels exist from API 26; creating a channel again with the same id on
        // later launches keeps the user's settings for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            CharSequence name = getString(R.string.app_name);

            // The channel has high importance, a badge, vibration and the default notification
            // sound, and its id comes from the channel_id string resource.
            NotificationChannel notificationChannel = new NotificationChannel(getString(R.string.channel_id), name, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setShowBadge(true);
            notificationChannel.enableVibration(true);
            notificationChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), null);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    private void checkLocationService() {
        // Shows the settings dialog only when location is turned off on the device.
        if (!EasyLocationManager.isLocationEnabled(getApplicationContext()))
            showLocationSettingDialog();
    }

    private void requestLocation() {
        // Asks for a single fix with this activity as the listener; onStop removes that listener.
        EasyLocationManager.quickStartForSingleLocation(this, this);
    }

    private void showLocationSettingDialog() {
        DialogUtil.showLocationSettingDialog(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removing the listener stops the location request from calling back into this activity
        // once it is stopped.
        EasyLocationManager.removeListener(this, this);
    }

    /**
     * Location and the version check start together. The loading indicator depends on the flavor:
     * the base load view for isRecruit, the progress bar for isPartTime and none otherwise.
     */
    private void startLoading() {
        requestLocation();
        checkAppVersion(this);

        if (Flavor.isRecruit()) {
            showLoadView();
        } else if (Flavor.isPartTime()) {
            findViewById(R.id.landing_loading_progressBar).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void checkAppVersion(Activity activity) {
        AppVersionChecking.getInstance().checkAppVersion(this, new AppVersionChecking.AppVersionCheckingListener() {
            @Override
            public void onCheckingFinished(boolean latestVersion) {
                if (latestVersion)
                    loadLandingData();
            }
        });
    }

    private void loadLandingData() {
        // Fetches the landing URL with no parameters and passes the raw response to
        // dealWithLandingJson.
        HttpUtil.getInstance().httpGetString(AppUrl.getUrl(AppUrl.MessageID.MESSAGE_ID_APP_LANDING), null, new HttpUtil.OnFinishListener() {
            @Override
            public void onFinish(String s) {
                dealWithLandingJson(s);
            }
        }, null);
    }

    private void dealWithLandingJson(String s) {
        // Make sure the response is valid JSON, otherwise go straight to the main screen
        try {
            // The parsed object only tests validity and is then discarded; a parse failure goes to
            // MainActivity without storing the response.
            JSONObject object = new JSONObject(s);
        } catch (Exception e) {
            e.printStackTrace();
            goToMainActivity();
            return;
        }

        if (TextUtils.isEmpty(s))
            return;

        // The raw string is stored, not the parsed object. If UserData then returns null, the flow
        // stops on this screen without loading the background.
        UserData.setLandingJson(s);
        if (UserData.getLandingJson() == null)
            return;

        loadBackgroundData();
    }

    private void loadBackgroundData() {
        // The app's version name is sent as the appVersion parameter.
        Map<String, String> map = new HashMap<>();
        map.put("appVersion", AppInfo.getVersionName(this));

        HttpUtil.getInstance().httpGetString(AppUrl.getUrl(AppUrl.MessageID.MESSAGE_ID_APP_LANDING_BACKGROUND), map, new HttpUtil.OnFinishListener() {
            @Override
            public void onFinish(String s) {
                // An empty response leaves any stored background JSON as it was; either way the
                // load view is hidden and MainActivity opens.
                if (!TextUtils.isEmpty(s)) {
                    Log.d(getClass().getSimpleName(), "LANDING_BACKGROUND: " + s);
                    UserData.setBackgroundJson(s);
                }

                hideLoadView();
                goToMainActivity();
            }
        }, null);
    }

    private void goToMainActivity() {
        // Extras received by this screen are passed on: the boolean always (false when absent),
        // and Page and Url only when non-empty.
        boolean setting = this.getIntent().getBooleanExtra("k_is_from_myjobs_notification", false);
        String page = this.getIntent().getStringExtra("Page");
        String url = this.getIntent().getStringExtra("Url");

        Intent mainIntent = new Intent(this, MainActivity.class);
        // The activity starts in a new task with no animation, and the finish below removes this
        // screen so Back does not return to it.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mainIntent.putExtra("k_is_from_myjobs_notification", setting);
        if (!TextUtils.isEmpty(page))
            mainIntent.putExtra("Page", page);
        if (!TextUtils.isEmpty(url))
            mainIntent.putExtra("Url", url);
        startActivity(mainIntent);
        finish();
    }

    private boolean checkPlayServices() {
        // Only SUCCESS reaches the token upload and returns true.
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            // A resolvable error shows the Play services fix dialog only while no language is
            // stored and is otherwise skipped. An unresolvable error shows a toast and finishes
            // this screen.
            if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)) {
                //if device support Google Play service but need update
                String language = Language.GetLanguageString(this);
                if (TextUtils.isEmpty(language)) {
                    GoogleApiAvailability.getInstance().getErrorDialog(this, resultCode,
                            LandingActivity.PLAY_SERVICES_RESOLUTION_REQUEST).show();
                }
            } else {
                Toast.makeText(this, "This device is not supported.", Toast.LENGTH_LONG).show();
                finish();
            }
            return false;
        }

        sendTokenToServer();
        return true;
    }

    /**
     * A failed token fetch is only logged and not retried. A received token goes to
     * MyFcmListenerService.sendRegistrationToServer with this activity as context.
     */
    private void sendTokenToServer() {
        // Get token
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w("Token", "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get the FCM registration token
                        String token = task.getResult();
                        Log.i("Token", "Registration token received");

                        MyFcmListenerService.sendRegistrationToServer(LandingActivity.this, token);
                    }
                });
    }

    @Override
    public void onLocationChanged(Location location) {
        // The fix is only logged; nothing here stores it.
        Log.d("Location", location.getLatitude() + ", " + location.getLongitude() + ", Provider:" + location.getProvider() + ", Accuracy:" + location.getAccuracy());
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }
}
