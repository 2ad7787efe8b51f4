/*
 * Shows one article. It reads the id, title and category from the launching intent and fetches the
 * article JSON. It wraps the content in an HTML page for a WebView and fills an image gallery with
 * one indicator dot per image. A seek bar sets the page's root font size as a percentage through
 * jQuery; it starts from a saved preference and is saved again in onDestroy. The share menu item
 * uses share fields taken from the response, and the font-size panel slides in and out through a
 * constraint transition.
 */
package com.solnevan.android.activity.article;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.transition.TransitionManager;

import cbo.util.ToastHelper;

import com.solnevan.android.R;
import com.solnevan.android.activity.BaseActivity;
import com.solnevan.android.common.AppUrl;
import com.solnevan.android.policy.SharePreferencePolicy;
import com.solnevan.android.utils.GoogleAnalyticsUtil;
import com.solnevan.android.utils.HttpUtil;
import com.solnevan.android.utils.ShareHelper;
import com.solnevan.android.utils.UrlImageViewUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

@SuppressLint("SetJavaScriptEnabled")
public class ArticleDetailActivity extends BaseActivity {
    /**
     * The share fields stay null until a response that carries them has been parsed, so sharing
     * before then passes nulls to ShareHelper.
     */
    String shareUrl;
    String shareTitle;
    String shareContent;
    private String articleId;
    private String articleContent = null;
    private ArtDetialGallery imageGallery;
    String issueDate;
    private String content;
    private WebView contentWv;
    private SeekBar seekBar;
    private ConstraintLayout fontSizeView;


    /**
     * Runs on every progress change, including setProgress calls, and sets the root font size to
     * progress percent. It needs jQuery already loaded in the page; the HTML built in
     * LoadArticleDetail includes it.
     */
    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            contentWv.loadUrl("javascript:$('html').css('font-size', '" + progress + "%');");
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.article_detail_view);

        fontSizeView = (ConstraintLayout) findViewById(R.id.fontSizeView);

        articleId = getIntent().getStringExtra("ArticleId");
        String title = getIntent().getStringExtra("Title");
        String category = getIntent().getStringExtra("Category");
        String date = getIntent().getStringExtra("Date");

        setTitleBarWithTitle(title);

        final ScrollView container = (ScrollView) findViewById(R.id.articleDetail_content);
        // The container stays invisible until onPageFinished reveals it. It also stays hidden when
        // the response is empty or parsing fails.
        container.scrollTo(0, 0);
        container.setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.articleDetail_date)).setText("");
        ((TextView) findViewById(R.id.articleDetail_tv_title)).setText(title);
        ((TextView) findViewById(R.id.articleDetail_tv_category)).setText(category);

        contentWv = (WebView) findViewById(R.id.articleDetail_wv_content);
        WebSettings wSet = contentWv.getSettings();
        // JavaScript is needed both for the page's own font script and for the seek bar's loadUrl
        // calls.
        wSet.setJavaScriptEnabled(true);
        contentWv.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // The reveal is posted to the container with a 10 ms delay. It then ends the
                // loading view, shows the WebView and container, and scrolls back to the top.
                container.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        endLoading();
                        contentWv.setVisibility(View.VISIBLE);
                        container.setVisibility(View.VISIBLE);
                        container.scrollTo(0, 0);
                    }
                }, 10);
            }
        });

        imageGallery = (ArtDetialGallery) findViewById(R.id.articleDetail_gallery);

        initSeekBar();

        LoadArticleDetail();
    }

    private void initSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.fontSize_seekBar);
        seekBar.setOnSeekBarChangeListener(seekBarChangeListener);

        SharedPreferences sharedPreferences = SharePreferencePolicy.getDefaultSharedPreferences(this);
        // Defaults to 80 percent when nothing is saved. setProgress fires the listener before any
        // page is loaded, so LoadArticleDetail also writes the current progress into the page it
        // builds.
        int savedProgress = sharedPreferences.getInt("pref_font_size", 80);
        seekBar.setProgress(savedProgress);
    }

    @Override
    public void onResume() {
        super.onResume();

        GoogleAnalyticsUtil.SendScreenView(
                getString(R.string.ArticleDetailActivity) + "_" + articleId,
                ArticleDetailActivity.this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.share_fontsize_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_fontSize:
                toggleFontSizeAdjuster();
                break;
            case R.id.menu_share:
                ShareHelper.shareArticle(this, shareTitle, shareContent, shareUrl);
                GoogleAnalyticsUtil.SendEvent(getString(R.string.ArticleDetailActivity)
                        , "Share_Click/" + articleId);
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Reads the progress back from the view and stores it under the same key that initSeekBar
        // reads, using apply so the disk write happens asynchronously.
        seekBar = (SeekBar) findViewById(R.id.fontSize_seekBar);
        SharedPreferences sharedPreferences = SharePreferencePolicy.getDefaultSharedPreferences(this);
        sharedPreferences.edit().putInt("pref_font_size", seekBar.getProgress())
                .apply();
        super.onDestroy();
        image_data = null;
    }

    /**
     * Holds one map per image with "Description" and "ImageUrl". LoadArticleDetail builds it and
     * GalleryAdapter reads it by position.
     */
    private ArrayList<Map<String, Object>> image_data = null;

    /**
     * A scratch map shared by the parsing loop and GalleryAdapter. Each writer overwrites it, so
     * it holds whichever image map was touched last.
     */
    HashMap<String, Object> map = null;

    @SuppressWarnings("unchecked")
    private void LoadArticleDetail() {
        showLoadView();
        contentWv.setVisibility(View.INVISIBLE);
        // The article id is appended, unencoded, as the articleId query parameter to the URL that
        // AppUrl returns for the detail message id.
        String url = AppUrl.getUrl(AppUrl.MessageID.MESSAGE_ID_ARTICLE_DETAIL) + "&articleId=" + articleId;

        HttpUtil.getInstance().httpGetString(url, null,
                new HttpUtil.OnFinishListener() {
                    @Override
                    public void onFinish(String responseString) {
                        // A null or empty response only ends the loading view. The content stays
                        // hidden and no message is shown.
                        if (!TextUtils.isEmpty(responseString)) {
                            try {
                                JSONObject resJSO = (JSONObject) new JSONTokener(responseString).nextValue();
                                // Share fields and IssueDate are optional. Content, ImageBasePath
                                // and Images are required, and a missing one throws into the
                                // catch, which shows a toast and leaves the page hidden.
                                if (resJSO.has("UrlForShare")) {
                                    shareUrl = resJSO.getString("UrlForShare");
                                }

                                if (resJSO.has("TitleForShare")) {
                                    shareTitle = resJSO.getString("TitleForShare");
                                }

                                if (resJSO.has("ContentForShare")) {
                                    shareContent = resJSO.getString("ContentForShare");
                                }
                                if (resJSO.has("IssueDate")) {
                                    issueDate = resJSO.getString("IssueDate");
                                    ((TextView) findViewById(R.id.articleDetail_date)).setText(issueDate);
                                }

                                content = resJSO.getString("Content");
                                String imageBasePath = resJSO.getString("ImageBasePath");

                                JSONArray jArray = resJSO.getJSONArray("Images");
                                image_data = new ArrayList<Map<String, Object>>();
                                for (int i = 0; i < jArray.length(); i++) {
                                    JSONObject jObj = jArray.getJSONObject(i);
                                    map = new HashMap<String, Object>();
                                    map.put("Description", jObj.getString("Description"));
                                    // Each image URL is the response's base path joined directly
                                    // to the image's path, with no separator added.
                                    map.put("ImageUrl", imageBasePath
                                            + jObj.getString("ImageUrl"));
                                    image_data.add(map);
                                }
                            } catch (Exception e) {
                                ToastHelper.MakeShortText("Fail to Read Article.");
                                endLoading();
                                return;
                            }
                            // replaceAll takes a regex, and "\\n" matches a newline character, so
                            // each line break becomes an HTML break.
                            articleContent = content.replaceAll("\\n", "<br/>");
                            articleContent = "<html><head>" +
                                    "<meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0, user-scalable=no'></meta>" +
                                    "<script src='https://cdn.bootcdn.net/ajax/libs/jquery/3.5.1/jquery.min.js'></script>" +
                                    "</head><body>" + articleContent + "</body>" +
                                    "<script>$('body *').css('font-size', '1.6rem');" +
                                    " $('html').css('font-size', '" + seekBar.getProgress() + "%');</script>";

                            // Using AppUrl.BASE_URL as the base lets relative links and images in
                            // the content resolve against that host.
                            contentWv.loadDataWithBaseURL(AppUrl.BASE_URL,
                                    articleContent, "text/html", "utf-8", null);
                            RadioGroup radioGroup = (RadioGroup) findViewById(R.id.articleDetail_radioGroup);
                            // Removes the indicator dots from an earlier load before
                            // initImageGallery adds one per image.
                            radioGroup.removeAllViews();
                            if (image_data.size() == 0) {
                                imageGallery.setVisibility(View.GONE);
                                radioGroup.setVisibility(View.GONE);
                            } else {
                                initImageGallery();
                            }
                        } else {
                            endLoading();
                        }
                    }
                }, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initImageGallery() {
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.articleDetail_radioGroup);

        if (image_data.size() == 0) {
            imageGallery.setVisibility(View.GONE);
            radioGroup.setVisibility(View.GONE);
        } else {
            imageGallery.setVisibility(View.VISIBLE);
            radioGroup.setVisibility(View.VISIBLE);

            for (int i = 0; i < image_data.size(); i++) {
                // Adds one 8×8 pixel dot with 5px side margins per image, in image_data order, so
                // dot i matches gallery position i. The button graphic is replaced by a clear
                // color so only the background drawable shows, and clicks are turned off because
                // the dots only indicate.
                RadioButton radioButton = new RadioButton(this);
                radioButton
                        .setBackgroundResource(R.drawable.article_detail_radiobutton);
                radioButton.setButtonDrawable(R.color.clear_white);
                radioButton.setText("");
                RadioGroup.LayoutParams layout_rb = new RadioGroup.LayoutParams(8, 8);
                layout_rb.setMargins(5, 0, 5, 0);
                radioButton.setLayoutParams(layout_rb);
                radioButton.setClickable(false);
                radioGroup.addView(radioButton);
            }

            imageGallery.setAdapter(new GalleryAdapter());
        }
    }

    private String checkHttps(String url) {
        if (!getString(R.string.base_url).startsWith("https") && url.startsWith("https"))
            return url.replace("https", "http");

        return url;
    }

    private class GalleryAdapter extends ArtDetailGalleryAdapter {

        public GalleryAdapter() {
        }

        @Override
        public int getCount() {
            return image_data.size();
        }

        @Override
        public Object getItem(int position) {
            return image_data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            map = (HashMap<String, Object>) image_data.get(position);
            // A recycled view is reused as it is. Only a new one gets FIT_CENTER scaling and
            // full-size gallery layout params.
            if (convertView == null) {
                convertView = new ImageView(ArticleDetailActivity.this);
                ((ImageView) convertView).setScaleType(ImageView.ScaleType.FIT_CENTER);
                convertView.setLayoutParams(new Gallery.LayoutParams(
                        Gallery.LayoutParams.MATCH_PARENT,
                        Gallery.LayoutParams.MATCH_PARENT));
            }
            String imageUrl = (String) image_data.get(position).get("ImageUrl");

            UrlImageViewUtil.setUrlDrawable((ImageView) convertView, imageUrl,
                    getResources().getDrawable(R.drawable.no_image));
            return convertView;
        }

        @Override
        public void set(int position) {
            // Checking the dot at position makes the RadioGroup uncheck the previous dot, so only
            // one is checked at a time. position must be below the dot count, because getChildAt
            // returns null past the end.
            RadioGroup radioGroup = (RadioGroup) findViewById(R.id.articleDetail_radioGroup);
            RadioButton radioButton = (RadioButton) radioGroup
                    .getChildAt(position);
            radioButton.setChecked(true);
            if (image_data != null) {
                if (position < image_data.size()) {
                    map = (HashMap<String, Object>) image_data.get(position);
                }
            }
        }
    }

    private void endLoading() {
        hideLoadView();
    }

    private void toggleFontSizeAdjuster() {
        // touchView's visibility records whether the panel is open, and toggling reads it to pick
        // the opposite state.
        showFontSizeAdjuster(findViewById(R.id.touchView).getVisibility() != View.VISIBLE);
    }

    private void showFontSizeAdjuster(boolean show) {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(fontSizeView);

        if (show) {
            // Showing pins the seek bar container's bottom to the parent's bottom so it sits
            // inside the panel. Hiding pins its top to the parent's bottom, which places it just
            // below the visible area.
            constraintSet.clear(R.id.seekbar_container, ConstraintSet.TOP);
            constraintSet.connect(R.id.seekbar_container, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
        } else {
            constraintSet.clear(R.id.seekbar_container, ConstraintSet.BOTTOM);
            constraintSet.connect(R.id.seekbar_container, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
        }

        findViewById(R.id.touchView).setVisibility(show ? View.VISIBLE : View.GONE);

        // The delayed transition must begin before applyTo so that the constraint change is
        // animated rather than applied at once.
        TransitionManager.beginDelayedTransition(fontSizeView);
        constraintSet.applyTo(fontSizeView);
    }

    /**
     * Has the public void (View) shape that an android:onClick layout attribute needs. The view
     * argument is not used.
     */
    public void hideFontSizeAdjuster(View view) {
        showFontSizeAdjuster(false);
    }
}
