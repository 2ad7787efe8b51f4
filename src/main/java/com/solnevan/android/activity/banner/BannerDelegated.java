/*
 * Rotates server-supplied banner ads inside an activity's bannerView. The constructor posts
 * LoadBannerJsonTask, which fetches the banner list and rotation interval in the background. When
 * the server reports no banners or the fetch fails, the view is hidden; otherwise a
 * LoadBannerImageTask starts. Each image task picks a banner, loads its image on the UI thread
 * and, when more than one banner exists, schedules the next task through the shared handler after
 * the rotation interval. pause() and restart() stop and resume that cycle through the isStop flag,
 * which the tasks check before doing work.
 */
package com.solnevan.android.activity.banner;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import cbo.util.DateUtil;

import com.solnevan.android.R;
import com.solnevan.android.common.AppUrl;
import com.solnevan.android.common.Recruit;
import com.solnevan.android.managers.AdManager;
import com.solnevan.android.others.apache_http.BasicNameValuePair;
import com.solnevan.android.others.apache_http.NameValuePair;
import com.solnevan.android.others.apache_http.NameValuePairListConverter;
import com.solnevan.android.policy.SharePreferencePolicy;
import com.solnevan.android.utils.GoogleAnalyticsUtil;
import com.solnevan.android.utils.HttpUtil;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xutils.common.Callback;
import org.xutils.x;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifIOException;

public class BannerDelegated {
    /**
     * Starts true, so image tasks return at once until the banner list has loaded and
     * onPostExecute clears it.
     */
    private boolean isStop = true;
    private String bannerType = null;
    private Activity activity = null;
    private BannerImageView banner_image = null;
    /**
     * Milliseconds between rotations, set from the server's seconds value.
     */
    private int RotateIntervals = 0;
    /**
     * Banner count reported by the server; zero both before loading and when there is nothing to
     * show, which keeps restart() from scheduling anything.
     */
    public int Total = 0;
    private List<Map<String, Object>> bannerList = null;
    /**
     * Banner whose image was last shown; the click handler opens this one, so it changes only once
     * a new image has been set.
     */
    private Map<String, Object> currentBanner;
    private int current_index = 0;
    /**
     * Only the list-loading task is kept, so pause() can cancel it; image tasks are not tracked
     * and are stopped through isStop and by removing the pending runnable.
     */
    private AsyncTask<String, Void, Void> installingTask = null;

    public BannerDelegated(final Activity activity, final String type, float widthHeightRatio) {
        this.bannerType = type;
        this.activity = activity;
        banner_image = (BannerImageView) activity.findViewById(R.id.bannerView);
        // A ratio of 0 means none was given and falls back to 320:50, so a 1080-pixel-wide view is
        // measured 168 pixels high.
        banner_image.setWidthHeightRatio(widthHeightRatio == 0 ? 320f / 50f : widthHeightRatio);
        // Posting defers the network task to the view's message queue, so it starts on the main
        // thread after construction returns.
        banner_image.post(new Runnable() {
            @Override
            public void run() {
                installingTask = new LoadBannerJsonTask().execute(type);
            }
        });
        banner_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps before the first banner has been shown do nothing.
                if (currentBanner == null) {
                    return;
                }
                BannerManager.handleBanner(currentBanner, activity, type);
            }
        });
    }

    public void pause() {
        if (installingTask != null) {
            installingTask.cancel(true);
            installingTask = null;
        }
        // Drops any rotation already queued; an image task already running sees isStop and skips
        // its work.
        handler.removeCallbacks(runnable);

        isStop = true;
    }

    public void restart() {
        // Only resumes a stopped delegate that has banners; the 10 ms delay runs the next image
        // task almost at once.
        if (isStop && Total > 0) {
            isStop = false;
            handler.postDelayed(runnable, 10);
        }
    }

    public BannerDelegated(Activity activity, String type) {
        this (activity, type, 0);
    }

    /***
     * Runnable used to schedule repeat tasks such as refreshing the banner.
     */
    private Handler handler = new Handler();
    private Runnable runnable = new Runnable() {

        @Override
        public void run() {
            // Asynchronously fetch a new banner ad.
            new LoadBannerImageTask().execute();
        }
    };

    /***
     * Retrieves the banner list from the server and shows or hides the banner view.
     *
     */
    private class LoadBannerJsonTask extends AsyncTask<String, Void, Void> {
        Exception ex;
        @Override
        protected Void doInBackground(String... params) {
            String startDate;
            try {
                // The start date is taken on the first load and saved, so later requests send that
                // same first date rather than the current one.
                startDate = SharePreferencePolicy.getDefaultSharedPreferences().getString("pref_start_datetime", "");
                if (TextUtils.isEmpty(startDate)) {
                    startDate = DateUtil.dateToString("yyyy-MM-dd", new Date());
                    SharedPreferences.Editor ed = SharePreferencePolicy.getDefaultSharedPreferences().edit();
                    ed.putString("pref_start_datetime", startDate);
                    ed.commit();
                }

                String strResponse = null;
                List<NameValuePair> nameValuePairs = new ArrayList<>(2);
                nameValuePairs.add(new BasicNameValuePair("AppPageId", params[0]));
                // The date is URL-encoded here before being handed to the request map.
                nameValuePairs.add(new BasicNameValuePair("startDatetime", URLEncoder.encode(startDate, "UTF-8")));
                strResponse = HttpUtil.getInstance().syncPostString(AppUrl.getUrl(AppUrl.MessageID.MESSAGE_ID_RECRUIT_BANNER), NameValuePairListConverter.toMap(nameValuePairs));
                JSONObject json = (JSONObject) new JSONTokener(strResponse).nextValue();
                // Total is read first; the remaining keys are only required when it is positive.
                Total = json.getInt("Total");
                if (Total > 0) {
                    // The server gives seconds; for example 5 becomes 5000 ms.
                    RotateIntervals = json.getInt("RotateIntervals") * 1000;
                    JSONArray banners = json.getJSONArray("Banners");
                    // Total only sets the initial capacity; the loop copies however many entries
                    // the Banners array actually holds.
                    bannerList = new ArrayList<>(Total);
                    for (int i = 0; i < banners.length(); i++) {
                        JSONObject entry = banners.getJSONObject(i);
                        Iterator<String> it = entry.keys();
                        Map<String, Object> hashMap = new HashMap<>();
                        while (it.hasNext()) {
                            String key = it.next();
                            // Each value is stored as its string form, so numeric ids also arrive
                            // as strings.
                            hashMap.put(key, entry.getString(key));
                        }
                        bannerList.add(hashMap);
                    }
                }
            } catch (Exception e) {
                ex = e;
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (ex != null || Total == 0) {
                banner_image.setVisibility(View.GONE);
                return;
            }
            if (!isCancelled()) {
                isStop = false;
                // Immediately fetch an ad now that we have initialized.
                new LoadBannerImageTask().execute();
                banner_image.setVisibility(View.VISIBLE);
            }
        }
    }

    /***
     * Picks the next banner, loads its image and schedules
     * the next refresh.
     */
    private class LoadBannerImageTask extends AsyncTask<Void, Void, Void> {
        String currImageUrl = null;
        @Override
        protected Void doInBackground(Void... params) {
            // If our Activity is no longer in focus, don't waste time
            if (isStop) {
                return null;
            }

            // AdManager chooses which entry of bannerList to show for this banner type.
            final Map<String, Object> chosenBanner = AdManager.getInstance().randomViewedBanner(bannerList, bannerType);
            // Image loading and every view change run on the UI thread; this background step only
            // makes the choice.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        currImageUrl = chosenBanner.get("ImageUrl").toString();

                        if (!TextUtils.isEmpty(currImageUrl)) {
                            x.image().loadFile(currImageUrl, null, new Callback.CacheCallback<File>() {
                                @Override
                                public boolean onCache(File gifFile) {
                                    setImage(gifFile);
                                    return true;
                                }

                                @Override
                                public void onSuccess(File gifFile) {
                                    setImage(gifFile);
                                }

                                // The file is first decoded as a GIF; if that fails with
                                // GifIOException it is decoded as an ordinary bitmap. After either
                                // decode, and also after a plain IOException, the banner becomes
                                // current and the impression is logged and recorded.
                                private void setImage(File gifFile) {
                                    if (gifFile == null) {
                                        return;
                                    }

                                    try {
                                        GifDrawable gifFromFile = new GifDrawable(gifFile);
                                        banner_image.setImageDrawable(gifFromFile);
                                    } catch (GifIOException ex) {
                                        Bitmap bmp = BitmapFactory.decodeFile(gifFile.getAbsolutePath());
                                        banner_image.setImageBitmap(bmp);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    currentBanner = chosenBanner;
                                    GoogleAnalyticsUtil.SendEvent(Recruit.getContext().getString(R.string.BannerActivity), "Show", currImageUrl);
                                    BannerManager.sendBannerImpressionEvent(chosenBanner, bannerType);
                                    banner_image.setVisibility(View.VISIBLE);
                                    // Marks the banner as viewed so AdManager can take it into
                                    // account on later choices.
                                    AdManager.getInstance().setBannerViewed(chosenBanner.get("Id").toString(), bannerType);
                                }

                                @Override
                                public void onError(Throwable ex, boolean isOnCallback) {
                                }

                                @Override
                                public void onCancelled(CancelledException cex) {
                                }

                                @Override
                                public void onFinished() {
                                }
                            });
                        }
                    } catch (Exception e) {
                        Log.d("image", e.getMessage());
                    }
                }
            });

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Wait a preset interval before trying to grab the next ad.
            if (Total != 1 && currImageUrl != null && Total > 0) {
                if (!isStop) {
                    // ad refreshing mechanism
                    handler.postDelayed(runnable, RotateIntervals);
                }
            }
        }
    }
}
