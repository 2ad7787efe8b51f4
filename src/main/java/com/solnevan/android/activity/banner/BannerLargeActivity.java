package com.solnevan.android.activity.banner;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cbo.gui.ResizableImageView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.solnevan.android.R;
import com.solnevan.android.activity.BaseActivity;
import com.solnevan.android.activity.CustomWebviewActivity;
import com.solnevan.android.common.AppUrl;
import com.solnevan.android.common.Recruit;
import com.solnevan.android.utils.GoogleAnalyticsUtil;
import com.solnevan.android.utils.ImageUtil;

public class BannerLargeActivity extends BaseActivity {

    /**
     * Holds the close icon; it is created in createCrossImage and must exist before onCreate adds
     * it to the frame.
     */
    private RelativeLayout rl;
    private FrameLayout contentFrameLayout;
    /**
     * Read by the image click listener and by onResume, both of which run after onCreate has set
     * it from the intent.
     */
    String imageLink = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String imagePath = getIntent().getStringExtra("ImagePath");
        imageLink = getIntent().getStringExtra("ImageLink");

        // Must exist before setUpImageView runs, because that method adds the image container
        // straight into this frame.
        contentFrameLayout = new FrameLayout(getApplicationContext());
        contentFrameLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));

        createCrossImage();
        setUpImageView(imagePath);

        // Added after the image container, so the FrameLayout draws the close icon above the
        // image.
        contentFrameLayout.addView(rl, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        addContentView(contentFrameLayout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));

        // Set on every onCreate, including when the activity is recreated.
        Recruit.getInstance().setBannerLargeIsShowed(true);
    }

    private void createCrossImage() {
        ImageView crossImageView = new ImageView(getApplicationContext());
        crossImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        // The close icon reuses the drawable com_facebook_close from the app resources.
        Drawable crossDrawable = (getApplicationContext().getResources().getDrawable(R.drawable.com_facebook_close));
        crossImageView.setImageDrawable(crossDrawable);

        rl = new RelativeLayout(getApplicationContext());
        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        rp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rl.addView(crossImageView, rp);
    }

    private void setUpImageView(String imagePath) {
        LinearLayout imageViewContainer = new LinearLayout(getApplicationContext());
        imageViewContainer
                .setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.FILL_PARENT));

        ResizableImageView imageView = new ResizableImageView(
                getApplicationContext(), null);

        RelativeLayout.LayoutParams imageRp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        imageRp.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
        imageView.setLayoutParams(imageRp);

        // Loading is asynchronous, so the tap handler is attached only once a bitmap has arrived.
        UrlImageViewHelper.setUrlDrawable(imageView, imagePath, new UrlImageViewCallback() {

            public void onLoaded(ImageView imageView, Bitmap bitmap,
                                 String url, boolean loadedFromCache) {
                // A failed load closes the banner at once rather than leaving an empty screen.
                if (bitmap == null) {
                    finish();
                }else{
                    imageView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            //if inApp
                            if (!TextUtils.isEmpty(imageLink) && imageLink.startsWith("http://InApp:")){
                                Intent data = new Intent();
                                data.putExtra("Link", imageLink);
                                setResult(RESULT_OK, data);
                                finish();
                            }else{
                                Intent intent = new Intent(BannerLargeActivity.this, CustomWebviewActivity.class);
                                // A non-empty link is wrapped by ImageUtil.rlinkzCreator with
                                // fixed arguments "APP", "Z", "1". A null or empty link opens
                                // AppUrl.BASE_URL instead.
                                intent.putExtra("Link", ((imageLink != null && !imageLink.equals("")) ? ImageUtil.rlinkzCreator("APP", "Z", "1", imageLink)
                                        : AppUrl.BASE_URL));
                                startActivity(intent);

                                // Finishing after the launch removes the banner from the back
                                // stack.
                                finish();
                            }
                        }
                    });
                }

            }
        });

        imageViewContainer.addView(imageView);
        imageViewContainer.setGravity(Gravity.CENTER);
        contentFrameLayout.addView(imageViewContainer);
    }

    /**
     * The screen name is the BannerLargeActivity string resource, then "/", then the link wrapped
     * by rlinkzCreator.
     */
    protected void onResume() {
        super.onResume();
        GoogleAnalyticsUtil
                .SendScreenView(getString(R.string.BannerLargeActivity)
                        + "/"
                        + ImageUtil.rlinkzCreator("APP", "Z", "1",
                        imageLink), this);
    }
}
