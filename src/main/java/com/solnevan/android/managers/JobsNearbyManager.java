/*
 * Requests jobs near a location from the server. It gathers device, app, user and coordinate
 * values, encodes each with SecurityEncodeHelper, sends them as GET parameters through HttpUtil,
 * and passes the response to the caller's listener: the body on success, null on failure. The
 * manager keeps no state and is reached through one lazily created instance.
 */
package com.solnevan.android.managers;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import cbo.util.SecurityEncodeHelper;
import cbo.util.UserEmailFetcher;

import com.solnevan.android.R;
import com.solnevan.android.common.AppUrl;
import com.solnevan.android.utils.GoogleAnalyticsUtil;
import com.solnevan.android.utils.HttpUtil;

import java.util.HashMap;
import java.util.Map;

public class JobsNearbyManager {
  /**
   * Receives the raw response text, or null when the request failed.
   */
  public interface CompletedListener {
    void completed(String result);
  }

  // Singleton
  private JobsNearbyManager() {}

  /**
   * Created once, by class initialisation, on the first getInstance call.
   */
  private static final class ManagerHolder {
    private static final JobsNearbyManager Instance = new JobsNearbyManager();
  }

  public static final JobsNearbyManager getInstance() {
    return ManagerHolder.Instance;
  }

  public void getJobsNearby(Activity activity, Location location, CompletedListener listener) {
    String urlstring = AppUrl.getUrl(AppUrl.MessageID.MESSAGE_ID_JOBS_NEARBY);
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
    // An absent or empty token is left out of the parameters.
    String deviceToken = preferences.getString("DEVICE_TOKEN", "");
    String model = SecurityEncodeHelper.EncodeString(Build.MODEL);
    String systemVersion = SecurityEncodeHelper.EncodeString(Build.VERSION.RELEASE);
    String systemName = SecurityEncodeHelper.EncodeString("Android");
    String operationSystem = SecurityEncodeHelper.EncodeString(activity.getString(R.string.operation_system));
    String email = UserEmailFetcher.getEmail(activity);
    String userEmail = null;
    String appVersion = null;
    // The email parameter is sent only when an address could be fetched.
    if (email != null) {
      userEmail = SecurityEncodeHelper.EncodeString(UserEmailFetcher.getEmail(activity));
    }
    // If the package lookup fails, appVersion stays null but is still put into the map.
    try {
      appVersion = SecurityEncodeHelper.EncodeString(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    // Coordinates become text by string concatenation, so a latitude of 25.5 becomes "25.5" before
    // encoding.
    String latitude = SecurityEncodeHelper.EncodeString(location.getLatitude() + "");
    String longitude = SecurityEncodeHelper.EncodeString(location.getLongitude() + "");
    Map<String, String> params = new HashMap<>();
    try {
      if (!TextUtils.isEmpty(deviceToken)) {
        params.put("deviceToken", SecurityEncodeHelper.EncodeString(deviceToken));
      }
      params.put("model", model);
      params.put("systemVersion", systemVersion);
      params.put("systemName", systemName);
      params.put("operationSystem", operationSystem);
      params.put("appVersion", appVersion);
      if (userEmail != null) {
        params.put("email", userEmail);
      }
      params.put("latitude", latitude);
      params.put("longitude", longitude);
    } catch (Exception e) {
      GoogleAnalyticsUtil.SendError(Thread.currentThread(), e);
      return;
    }
    HttpUtil util = HttpUtil.getInstance();
    util.httpGetString(urlstring, params, new HttpUtil.OnFinishListener() {
      @Override
      public void onFinish(String str) {
        // A null listener is allowed; the result is then dropped.
        if (listener != null) {
          listener.completed(str);
        }
      }
    }, new HttpUtil.OnFailureListener() {
      @Override
      public void onFailure(Exception e) {
        e.printStackTrace();
        if (listener != null) {
          listener.completed(null);
        }
      }
    });
  }
}
