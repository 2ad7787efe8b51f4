/*
 * Builds the app's server request URLs and sorts URLs by the server they point to. The base URL,
 * store links and app path are read from string resources once, when the class first loads, so
 * Recruit.getInstance() must already return a usable instance then; the static block then probes
 * the base host. Request URLs join the base URL, the app path, a language id taken from the device
 * language and one of the numeric MessageID codes, which select the server operation. The prefix
 * checks compare a given URL, or the base URL itself, with the configured HK, China and production
 * base URLs.
 */
package com.solnevan.android.common;

import android.util.Log;

import cbo.util.NetworkUtil;

import com.solnevan.android.R;
import com.solnevan.android.utils.Language;

public class AppUrl {
	/**
	 * Numeric codes sent as messageId by getUrl; each names a server operation, such as
	 * MESSAGE_ID_MEMBER_CLIPBOARD for saving or removing a job.
	 */
	public class MessageID {
		public static final int MESSAGE_ID_TERMS_AND_CONDITIONS=39;
		public static final int MESSAGE_ID_PRIVACY_STATEMENT=40;
		public static final int MESSAGE_ID_APP_LANDING=101;
		public static final int MESSAGE_ID_APP_LANDING_BACKGROUND=102;
		public static final int MESSAGE_ID_JOB_ALERT_COUNT=103;
		public static final int MESSAGE_ID_AUTOCOMPLETE=104;
		public static final int MESSAGE_ID_NOTIFICATION=105;
		public static final int MESSAGE_ID_RECRUIT_DEVICE_TOKEN=106;
		public static final int MESSAGE_ID_RECRUIT_BANNER=107;
		public static final int MESSAGE_ID_RECRUIT_FEEDBACK=108;
		public static final int MESSAGE_ID_RECRUIT_RLINKZ=109;
		public static final int MESSAGE_ID_JOB_LISTING=110;
		public static final int MESSAGE_ID_JOB_DETAIL=111;
		public static final int MESSAGE_ID_JOB_APPLIED_LISTING=112;
		public static final int MESSAGE_ID_JOB_VISITOR_APPLY=113;
		public static final int MESSAGE_ID_JOB_MEMBER_APPLY=114;
		public static final int MESSAGE_ID_JOB_SAVED_LISTING=115;
		public static final int MESSAGE_ID_JOB_VIEWED_LISTING=116;
		public static final int MESSAGE_ID_JOB_GOV_APPLY=117;
		public static final int MESSAGE_ID_COMPANY =118;
		public static final int MESSAGE_ID_JOBS_NEARBY =119;
		public static final int MESSAGE_ID_RECRUITMENT_DAY_LISTING =120;
		public static final int MESSAGE_ID_RECRUITMENT_DAY_DETAIL =121;
		public static final int MESSAGE_ID_RECRUITMENT_DAY_MAP =122;
		public static final int MESSAGE_ID_SALARY_CHECK =130;
		public static final int MESSAGE_ID_MEMBER_REGISTRATION =140;
		public static final int MESSAGE_ID_MEMBER_CV_DOWNLOAD =141;
		public static final int MESSAGE_ID_MEMBER_CV_UPLOAD =142;
		public static final int MESSAGE_ID_MEMBER_CV_DELETE =143;
		public static final int MESSAGE_ID_MEMBER_LOGIN =145;
		public static final int MESSAGE_ID_MEMBER_LOGOUT =146;
		public static final int MESSAGE_ID_MEMBER_PASSWORD_FORGOT =147;
		public static final int MESSAGE_ID_MEMBER_PERSONAL_DETAIL =148;		
		public static final int MESSAGE_ID_ONLINE_COVER_LETTER_GET =149;		
		public static final int MESSAGE_ID_ONLINE_COVER_LETTER_SAVE =150;	
		public static final int MESSAGE_ID_PREVIEW_COVER_OR_CV =151;
		public static final int MESSAGE_ID_MEMBER_CLIPBOARD =152;
		public static final int MESSAGE_ID_MEMBER_REFRESH_ATTACHMENT_LIST =153;	
		public static final int MESSAGE_ID_MEMBER_CV_RENAME =155;
		public static final int MESSAGE_ID_ARTICLE_LISTING_PER_ISSUE =160;
		public static final int MESSAGE_ID_ARTICLE_DETAIL =161;
		public static final int MESSAGE_ID_ARTICLE_MAGAZINE_ISSUE_LIST =162;
		public static final int MESSAGE_ID_MOBILE_RESUME_PREVIEW =170;		
		
	public static final int MESSAGE_ID_SEND_JOB_FAIR_RECORD = 601;//job fair records
	public static final int MESSAGE_ID_SEND_QR_CODE = 602;//QR code records
	}

	public static final String BASE_URL = Recruit.getInstance().getString(R.string.base_url);  // set via R.string.base_url

	public static final String APP_ANDROID_SHORT_LINK =Recruit.getInstance().getString(R.string.android_short_link);

	public static final String APP_IPHONE_SHORT_LINK =Recruit.getInstance().getString(R.string.iphone_short_link);

	public static final String APP_ANDROID_LINK =Recruit.getInstance().getString(R.string.android_link);		


	/**
	 * Built from BASE_URL at class load; getAboutRecrutLink appends the language id.
	 */
	public static final String ABOUT_RECRUIT_LINK = BASE_URL+"/m/AboutRecruit.aspx";
	public static final String APP_PATH = Recruit.getInstance().getString(R.string.app_path);
	public static String language = Recruit.getInstance().getString(R.string.app_lanuage);

	static {
		// Runs after the field initialisers above, because static initialisers execute in textual
		// order, so BASE_URL is already set here.
		checkAvailableHost();
	}

	public static String getUrl(int messageId) {
		// For MESSAGE_ID_MEMBER_CLIPBOARD under a Chinese device language this yields BASE_URL +
		// APP_PATH + "?langId=zh-HK&messageId=152"; callers append further parameters with "&".
		String url = String.format("%s%s?langId=%s&messageId=%d", BASE_URL, APP_PATH, getLanguage(), messageId);
		Log.d(null, url);
		return url;
	}
	
	public static String getAboutRecrutLink() {
		String url = String.format("%s?langId=%s", ABOUT_RECRUIT_LINK, getLanguage());
		Log.d(null, url);
		return url;
	}

	public static void checkAvailableHost(){
		NetworkUtil.isConnect(BASE_URL);
	}

	private static String getLanguage(){
		String lang = Language.getDefaultLanguage(Recruit.getContext()).toString();

		String returnlangugae;
		// Any language string containing "zh", whatever the region, maps to zh-HK; every other
		// language falls back to en-US.
		if(lang.contains("zh")){
			returnlangugae = "zh-HK";
		}
		else{
			returnlangugae = "en-US";
		}
		return returnlangugae;
	}

	/** Whether url is on the app's own server, the only one sent the session cookie. */
	public static boolean isAppServerUrl(String url){
		return url.startsWith(BASE_URL);
	}

	/**
	 * A plain prefix test, true when url begins with the configured HK UAT base URL; the next two
	 * methods do the same for China and production.
	 */
	public static boolean isHKUAT(String url){

		if(url.startsWith(Recruit.getContext().getString(R.string.hk_base_url))){
			return true;
		}

		return false;
	}
	public static boolean isChinaUAT(String url){

		if(url.startsWith(Recruit.getContext().getString(R.string.china_base_url))){
			return true;
		}

		return false;
	}
	public static boolean isProductionUrl(String url){

		if(url.startsWith(Recruit.getContext().getString(R.string.production_base_url))){
			return true;
		}

		return false;
	}
	
	/**
	 * The same prefix tests applied to BASE_URL, telling which server the app itself is configured
	 * for.
	 */
	public static boolean isBaseHKUAT(){

		if(BASE_URL.startsWith(Recruit.getContext().getString(R.string.hk_base_url))){
			return true;
		}

		return false;
	}
	public static boolean isBaseChinaUAT(){

		if(BASE_URL.startsWith(Recruit.getContext().getString(R.string.china_base_url))){
			return true;
		}

		return false;
	}
	public static boolean isBaseProductionUAT(){

		if(BASE_URL.startsWith(Recruit.getContext().getString(R.string.production_base_url))){
			return true;
		}

		return false;
	}


}
