/*
 * Popup that shows one image downloaded from the "Url" intent extra, with a close button that
 * finishes the activity. A progress bar stays visible until the image arrives, and a missing URL
 * closes the activity at once.
 */
package com.solnevan.android.activity.recruitmentday;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;

import cbo.gui.ScaleImageView;

import com.solnevan.android.R;
import com.solnevan.android.activity.BaseActivity;
import com.solnevan.android.utils.GoogleAnalyticsUtil;
import com.solnevan.android.utils.UrlImageViewUtil;

public class PopUpImageActivity extends BaseActivity {

    private String url;

    private ScaleImageView imageView;
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before any content view is set, which is why it
        // comes ahead of super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pop_up_image_view);

        this.url = getIntent().getStringExtra("Url");


        ImageView closeBtn = (ImageView) findViewById(R.id.popup_image_close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        imageView = (ScaleImageView) findViewById(R.id.popup_image_ScaleImageView);
        progressBar = (ProgressBar) findViewById(R.id.popup_image_pb_loading);

        // A null, empty or literal "null" URL finishes the activity immediately. Otherwise the
        // load callback swaps the progress bar for the loaded image.
        if (url != null && !url.equals("") && !url.equals("null"))
            UrlImageViewUtil.setUrlDrawable(imageView, url, null, drawable -> {
                imageView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            });
        else
            finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        GoogleAnalyticsUtil.SendScreenView(getString(R.string.RecruitmentDayImageActivity), this);
    }
}
