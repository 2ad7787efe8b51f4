/*
 * Shows one web page in a WebView. The page's link comes from setLink, or from the "Link" argument
 * when none was set. The header flag and the link must both be set before onActivityCreated,
 * because they are read only there. http and https navigation stays inside the view, and other
 * schemes go to RecruitWebViewClient. After each page load, a banner is marked as viewed when the
 * host activity's intent has both banner extras. Downloads are passed to the system
 * DownloadManager.
 */
package com.solnevan.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cbo.util.SessionHelper;
import cbo.util.ToastHelper;

import com.solnevan.android.R;
import com.solnevan.android.base.BaseFragment;
import com.solnevan.android.common.AppUrl;
import com.solnevan.android.common.RecruitWebViewClient;
import com.solnevan.android.managers.AdManager;
import com.solnevan.android.utils.GoogleAnalyticsUtil;

import java.util.HashMap;
import java.util.Map;

public class CustomWebviewFragment extends BaseFragment {
	private static final String TAG = "CustomWebviewFragment";
	private boolean isShowTitleHeader = false;
	private String link;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.custom_webview, null);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (isShowTitleHeader) {
			findViewById(R.id.webview_header).setVisibility(View.VISIBLE);
		}
		else {
			findViewById(R.id.webview_header).setVisibility(View.GONE);
		}

		// A link set through setLink takes precedence over the "Link" argument.
		if (TextUtils.isEmpty(link))
		{
			if (getArguments() != null)
				link = getArguments().getString("Link");
		}
		
		// 將連結網址輸出在Log上，這樣有利於發生異常時紀錄使用連接網址
		Log.d(TAG + " web url:", link); 
		
		// Inject the Session data into browser
		final WebView wv = (WebView) findViewById(R.id.customeWebview);
		wv.setWebViewClient(new RecruitWebViewClient(getActivity(),wv) {

		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		        // Returning false lets the WebView load http and https URLs itself; a link such as
		        // "mailto:..." goes to the base client instead.
		        if (url.toLowerCase().startsWith("http:") || url.toLowerCase().startsWith("https:")) {
					// 直接用原本的webview處理
		            return false;
		        } else {
		            return super.shouldOverrideUrlLoading(view, url);
		        }  
		    }
			
			@Override
		    public void onPageFinished(WebView view, String url) {
		        super.onPageFinished(view, url);
				
		        // 網頁讀取完成後紀錄此廣告已被瀏覽
				Activity activity = CustomWebviewFragment.this.getActivity();
				// The fragment may already be detached when loading finishes, and then there is no
				// intent to read the banner extras from.
				if (activity == null) {
					return;
				}
				String bannerId = activity.getIntent().getStringExtra("BANNER_ID");
				String bannerSection = activity.getIntent().getStringExtra("BANNER_SECTION");
				if(bannerId != null && bannerSection != null){
					AdManager.getInstance().setBannerViewed(bannerId, bannerSection);
				}
	        }
		});
		
		Map<String, String> extraHeaders = new HashMap<String, String>(1);
		// The session cookie is added only when the link points at the app server, so this initial
		// request sends it to no other host.
		if (AppUrl.isAppServerUrl(link))
			extraHeaders.put("Cookie", SessionHelper.GetSessionId());
        
		wv.loadUrl(link, extraHeaders);
		
        wv.getSettings().setUseWideViewPort(true);  
        wv.getSettings().setLoadWithOverviewMode(true);
        wv.getSettings().setJavaScriptEnabled(true);  // Enable support of JavaScript.
        wv.getSettings().setBuiltInZoomControls(true); // Built int the Zoom and Disable the in build control pad.
        wv.getSettings().setDisplayZoomControls(false);
        wv.getSettings().setLoadsImagesAutomatically(true);
        wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);   
        wv.setScrollbarFadingEnabled(true);
        // With LOAD_NO_CACHE, every page is fetched from the network rather than the cache.
        wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        
        wv.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back moves through the WebView's history; on the first page it returns false, so
                // the activity handles back as usual.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && wv.canGoBack()) {
                    wv.goBack();
                    return true;
                }
                return false;
            }
        });
        
        // 處理網頁中的下載連結
        wv.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            	ToastHelper.MakeShortText(getString(R.string.DOWLOADING_PLEASE_CHECK_NOTIFICATION_BAR));
            	DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED); //Notify client once download is completed!
                // The file name is guessed from the URL, Content-Disposition and MIME type, and
                // the file is saved in the public Downloads folder; the toast appears before the
                // download is queued.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
                DownloadManager dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                dm.enqueue(request);
            }
        });
	}

    @Override
    public void onResume() {
    	super.onResume();
        // The link is part of the screen name, so each URL is tracked as its own screen.
        GoogleAnalyticsUtil.SendScreenView(getString(R.string.CustomWebviewActivity) + "_" + link, getActivity());
    }
	
	public boolean isShowTitleHeader() {
		return isShowTitleHeader;
	}

	public void setShowTitleHeader(boolean isShowTitleHeader) {
		this.isShowTitleHeader = isShowTitleHeader;
	}
	
	public String getLink() {
		return link;
	}
	
	public void setLink(String link) {
		this.link = link;
	}
}
