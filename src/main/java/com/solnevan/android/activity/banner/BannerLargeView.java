/*
 * Full-screen promotional banner placed over a MainActivity's decor view. On construction it takes
 * the banners under CrazyBanners in the landing JSON, lets AdManager choose one of type "Z", and
 * builds the image area plus a countdown badge and a close button. show() logs the impression,
 * loads the image and only then attaches the view and starts a one-second countdown; when it
 * reaches zero, the close button appears and flings may dismiss. A tap, the close button or an
 * allowed fling calls hide(), which slides the view off-screen, detaches it and notifies the
 * BannerClosedListener. Whether the banner is showing is simply whether it has a parent.
 */
package com.solnevan.android.activity.banner;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solnevan.android.R;
import com.solnevan.android.activity.MainActivity;
import com.solnevan.android.common.Recruit;
import com.solnevan.android.data.UserData;
import com.solnevan.android.managers.AdManager;
import com.solnevan.android.utils.GoogleAnalyticsUtil;
import com.solnevan.android.utils.UnitConverter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.x;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifIOException;
import pl.droidsonroids.gif.GifImageView;

public class BannerLargeView extends FrameLayout {

    public interface BannerClosedListener {
        void bannerClosed();
    }

    public enum Direction {
        UP,
        DOWN
    }

    /**
     * Key of the banner map holding the banner's id.
     */
    private static final String ID = "Id";

    private BannerClosedListener bannerClosedListener;

    private GifImageView gifImageView;
    private View closeButton;
    private TextView timeText;
    private RelativeLayout rl;

    /**
     * The link, image URL and id of the chosen banner; all stay null when initData found nothing
     * usable.
     */
    private String imageLink = null;
    private String imagePath = null;
    private String bannerId = null;
    /**
     * Countdown seconds left before the banner may be closed; startTiming decrements it down to
     * zero.
     */
    private int time = 3;
    /**
     * Becomes true only when the countdown finishes; flings check it, taps do not.
     */
    private boolean cancelable = false;
    private TextView loadingText;
    private Map<String, Object> currentBanner;
    /**
     * True while the hide animation runs, so repeated hide calls start only one animation.
     */
    private boolean hiding = false;
    /**
     * Points at the most recently constructed instance.
     */
    public static BannerLargeView instance;

    private MainActivity mainActivity;

    private GestureDetector gestureDetector = new GestureDetector(getContext(),
            new GestureDetector.OnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    // Returning false here makes the touch listener report the down event as
                    // unhandled, so it falls through to this clickable view, which keeps the
                    // gesture and blocks touches to the views underneath.
                    return false;
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    onBannerClicked();
                    return true;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    return false;
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    // A fling counts only when its vertical speed exceeds 200 px/s and its
                    // vertical travel exceeds 100 px. Such a fling is consumed even while the view
                    // is not yet cancelable.
                    if(Math.abs(velocityY) > MIN_VELOCITY) {
                        // swipe up
                        if(e1.getY() - e2.getY() > MIN_DISTANCE) {
                            if (cancelable()) {
                                BannerLargeView.this.hide(Direction.UP);
                            }
                            return true;
                        }

                        // swipe down
                        if(e1.getY() - e2.getY() < -MIN_DISTANCE) {
                            if (cancelable()) {
                                BannerLargeView.this.hide(Direction.DOWN);
                            }
                            return true;
                        }
                    }
                    return false;
                }

                @Override
                public void onLongPress(MotionEvent e) {

                }

                @Override
                public void onShowPress(MotionEvent e) {

                }
            });

    private static final int MIN_DISTANCE = 100;

    private static final int MIN_VELOCITY = 200;

    public BannerLargeView(MainActivity activity) {
        super(activity);
        mainActivity = activity;
        // Publishing the instance happens before the views are built.
        instance = this;
        initViews();
    }

    /**
     * Any JSON error, a missing array or an empty list returns early, leaving imagePath null so
     * canShow() reports false.
     */
    private void initData() {
        List<Map<String, Object>> bannerList = new ArrayList<>();
        try {
            JSONObject crazyObject = UserData.getLandingJson().getJSONObject("CrazyBanners");
            if (crazyObject == null) {
                return;
            }
            JSONArray banners = crazyObject.getJSONArray("CrazyBanners");
            if (banners == null) {
                return;
            }

            for (int i = 0; i <banners.length(); i++) {
                JSONObject entry = banners.getJSONObject(i);
                Map<String, Object> hashMap = new HashMap<>();
                Iterator<String> it = entry.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    hashMap.put(key, entry.getString(key));
                }
                bannerList.add(hashMap);
            }
        } catch (Exception e) {
            return;
        }

        if (bannerList.isEmpty()) {
            return;
        }

        // The chosen banner is only kept when it has an image URL, a link and an id.
        Map<String, Object> currentBanner = AdManager.getInstance().randomViewedBanner(bannerList, "Z");
        if (currentBanner == null || currentBanner.get("ImageUrl") == null
                || currentBanner.get("Link") == null || currentBanner.get("Id") == null) {
            return;
        }
        imagePath = currentBanner.get("ImageUrl").toString();
        imageLink = currentBanner.get("Link").toString();
        bannerId = currentBanner.get("Id").toString();
        this.currentBanner = currentBanner;
    }

    private void initViews() {
        // Makes the view consume touches, so gesture events keep arriving after onDown returns
        // false.
        setClickable(true);
        // Data must be loaded before the views are built, since setUpImageView receives imagePath.
        initData();
        createCloseButton();
        setUpImageView(imagePath);
        // The close-button layer is added after the image layer, so it is drawn on top of the
        // image.
        addView(rl, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setBackgroundColor(getResources().getColor(android.R.color.black));
        setGesture();
    }

    private void setGesture() {
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    /**
     * Starting from 3 it shows "3", "2" and "1" one second apart, then on the fourth call hides
     * the badge, shows the close button and allows cancelling, about 3 seconds after show().
     */
    private void startTiming() {
        if (time == 0) {
            timeText.setVisibility(INVISIBLE);
            closeButton.setVisibility(VISIBLE);
            setCancelable(true);
            return;
        }

        timeText.setText(time + "");
        time--;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startTiming();
            }
        }, 1000);
    }

    private void createCloseButton() {
        ImageView closeButton = new ImageView(getContext());
        closeButton.setScaleType(ImageView.ScaleType.FIT_XY);
        this.closeButton = closeButton;

        closeButton.setVisibility(INVISIBLE);

        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        closeButton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.com_facebook_close));

        // Top margin defaults to 25dp and is replaced by the system status bar height when that
        // resource exists, keeping the controls below the status bar.
        int margin = UnitConverter.dip2px(getContext(), 25);
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            margin = getResources().getDimensionPixelSize(resourceId);
        }
        int size = UnitConverter.dip2px(getContext(), 50);
        rl = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
        params.setMargins(0, margin, 0, 0);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rl.addView(closeButton, params);

        int padding = UnitConverter.dip2px(getContext(), 5);
        this.closeButton.setPadding(padding, padding, padding, padding);

        timeText = new TextView(getContext());
        timeText.setTextColor(getResources().getColor(android.R.color.white));
        timeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        timeText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        timeText.setGravity(Gravity.CENTER);
        size = UnitConverter.dip2px(getContext(), 32);
        params = new RelativeLayout.LayoutParams(size, size);
        params.setMargins(0, margin, 0, 0);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // Offsets the 32dp badge to the centre of the 50dp close button's square, (50 - 32) / 2 =
        // 9dp from the top and right of it, so the countdown sits where the button will appear.
        margin = (UnitConverter.dip2px(getContext(), 50) / 2) - (size / 2);
        params.setMargins(0, params.topMargin + margin, margin, 0);
        timeText.setBackgroundResource(R.drawable.rounded_conner_crazy_banner_timer);
        rl.addView(timeText, params);
    }

    private void setUpImageView(String uri) {
        LinearLayout ll = new LinearLayout(getContext());
        ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        gifImageView = new GifImageView(getContext());
        ll.addView(gifImageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ll.setGravity(Gravity.CENTER);
        addView(ll);
    }

    private void onBannerClicked() {
        // Removing the touch listener stops further taps from opening the banner twice during the
        // hide animation. Unlike a fling, a tap closes the banner even before the countdown ends.
        setOnTouchListener(null);
        hide();
        if (TextUtils.isEmpty(imageLink)) {
            return;
        }
        // The click is handled only when the banner has a link.
        BannerManager.handleBanner(currentBanner, mainActivity, "Z");
    }

    public void hide() {
        hide(Direction.DOWN);
    }

    public void hide(Direction direction) {
        // Ignored when the view is not attached or is already animating out.
        if (!isShow() || hiding) {
            return;
        }
        hiding = true;

        // Slides the view by its own height, down off-screen for DOWN and up for UP.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "translationY", getHeight() * (direction == Direction.DOWN ? 1 : -1));
        animator.setDuration(250);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Detaching makes isShow() false, so the listener sees the banner as closed.
                hiding = false;
                ViewGroup parent = (ViewGroup) BannerLargeView.this.getParent();
                if (parent != null) {
                    parent.removeView(BannerLargeView.this);
                }

                if (bannerClosedListener != null) {
                    bannerClosedListener.bannerClosed();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animator.start();
    }

    public boolean canShow() {
        return !TextUtils.isEmpty(imagePath) && mainActivity != null;
    }

    /**
     * The screen view and impression are sent before the image loads, so they are reported even if
     * the image never appears.
     */
    public void show(){
        if (isShow()) {
            return;
        }
        GoogleAnalyticsUtil.SendScreenView(mainActivity.getString(R.string.BannerLargeActivity), mainActivity);
        BannerManager.sendBannerImpressionEvent(currentBanner, "Z");

        if (!TextUtils.isEmpty(imagePath) && mainActivity != null) {
            x.image().loadFile(imagePath, null, new Callback.CacheCallback<File>() {
                @Override
                public boolean onCache(File gifFile) {
                    setImage(gifFile);
                    return true;
                }

                @Override
                public void onSuccess(File gifFile) {
                    setImage(gifFile);
                }

                private void setImage(File gifFile) {
                    if (gifFile == null) {
                        return;
                    }

                    // A file that is not a GIF is shown as a bitmap; any other IO error returns
                    // without attaching the view.
                    try {
                        GifDrawable gifFromFile = new GifDrawable(gifFile);
                        gifImageView.setImageDrawable(gifFromFile);
                    } catch (GifIOException ex) {
                        Bitmap bmp = BitmapFactory.decodeFile(gifFile.getAbsolutePath());
                        gifImageView.setImageBitmap(bmp);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }

                    ((ViewGroup)mainActivity.getWindow().getDecorView()).addView(BannerLargeView.this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                    Recruit.getInstance().setBannerLargeIsShowed(true);
                    startTiming();
                    AdManager.getInstance().setBannerViewed(bannerId, "Z");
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
    }

    public boolean isShow() {
        // Being attached to any parent counts as showing.
        return getParent() != null;
    }

    public boolean cancelable() {
        return cancelable;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public BannerClosedListener getBannerClosedListener() {
        return bannerClosedListener;
    }

    public void setBannerClosedListener(BannerClosedListener bannerClosedListener) {
        this.bannerClosedListener = bannerClosedListener;
    }
}
