/*
 * Collects shared-preference key names and two accessors for the default SharedPreferences. The
 * keys are grouped in nested classes, one for mobile-resume fields and one for account and
 * notification settings. Callers pass these keys to whichever SharedPreferences they obtain, and
 * the reader and writer decide each value's type.
 */
package com.solnevan.android.policy;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solnevan.android.common.Recruit;

public class SharePreferencePolicy {
	
	public static final String PREF_FONT_SIZE = "pref_font_size";

	/**
	 * @return DefaultSharedPreferences of the application
	 */
	public static SharedPreferences getDefaultSharedPreferences() {
		// Uses the Context from Recruit.getInstance(), so callers need no Context of their own.
		// The default preferences file is named after the package, so this reads the same file as
		// the Context overload whenever both contexts belong to this app.
		return PreferenceManager.getDefaultSharedPreferences(Recruit
				.getInstance());
	}

	/**
	 * Return the DefaultSharedPreferences of the specific context
	 * 
	 * @param context
	 * @return SharedPreferences
	 */
	public static SharedPreferences getDefaultSharedPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Key names for locally stored resume fields. Each value starts with pref_mobile_resume_, and
	 * changing a value makes data saved under the old key unreachable.
	 */
	public static class PrefMobileResume {

		public static final String PREF_MOBILE_RESUME_SYNCED = "pref_mobile_resume_synced";
		public static final String PREF_MOBILE_RESUME_FIRSTNAME = "pref_mobile_resume_firstname";
		public static final String PREF_MOBILE_RESUME_LASTNAME = "pref_mobile_resume_lastname";
		public static final String PREF_MOBILE_RESUME_MOBILE_AREA_CODE = "pref_mobile_resume_mobile_area_code";
		public static final String PREF_MOBILE_RESUME_MOBILE_PHONE = "pref_mobile_resume_mobile_phone";
		public static final String PREF_MOBILE_RESUME_EMAIL = "pref_mobile_resume_email";
		public static final String PREF_MOBILE_RESUME_EDUCATION = "pref_mobile_resume_education";
		public static final String PREF_MOBILE_RESUME_COLLEGE = "pref_mobile_resume_college";
		public static final String PREF_MOBILE_RESUME_MAJOR_COURSES = "pref_mobile_resume_major_courses";
		public static final String PREF_MOBILE_RESUME_MAJOR_YEARS_FROM = "pref_mobile_resume_major_years_from";
		public static final String PREF_MOBILE_RESUME_MAJOR_YEARS_TO = "pref_mobile_resume_major_years_to";
		
		public static final String PREF_MOBILE_RESUME_ENGLISH = "pref_mobile_resume_english";
		public static final String PREF_MOBILE_RESUME_MANDARIN = "pref_mobile_resume_mandarin";
		public static final String PREF_MOBILE_RESUME_CANTONESE = "pref_mobile_resume_cantonese";
		public static final String PREF_MOBILE_RESUME_OTHER = "pref_mobile_resume_other";

		public static final String PREF_MOBILE_RESUME_HAVE_WORK_EXPERIENCE = "pref_mobile_resume_have_work_experience";
		public static final String PREF_MOBILE_RESUME_OTHER_INFORMATION = "pref_mobile_resume_other_information";
		public static final String PREF_MOBILE_RESUME_AVAILABLE_IMMDIATELY = "pref_mobile_resume_available_immdiately";
		public static final String PREF_MOBILE_RESUME_AVAILABLE_DATE = "pref_mobile_resume_available_date";
		public static final String PREF_MOBILE_RESUME_EXPECTED_SALARY = "pref_mobile_resume_expected_salary";
		public static final String PREF_MOBILE_RESUME_EXPECTED_SALARY_MONTHLY = "pref_mobile_resume_expected_salary_monthly";
		public static final String PREF_MOBILE_RESUME_EXPECTED_SALARY_NEG = "pref_mobile_resume_expected_salary_neg";
		
		public static final String PREF_MOBILE_RESUME_LAST_UPDATE_DATE = "pref_mobile_resume_last_update_date";

	}

	/**
	 * Keys for account details and for notification state.
	 */
	public static class PrefMyAccount {

		public static final String PREF_ACCOUNT = "pref_account";
		public static final String PREF_ACCOUNT_NAME = "pref_account_name";
		public static final String PREF_ACCOUNT_EMAIL = "pref_account_email";
		public static final String PREF_ACCOUNT_TEL = "pref_account_tel";

		/**
		 * MyFcmListenerService writes this key as boolean true after it shows a push notification.
		 */
		public static final String PREF_HOT_NEWS_SEQ = "pref_hot_news_seq";
		public static final String PREF_START_DATETIME = "pref_start_datetime";
		/**
		 * MyFcmListenerService reads this key with a default of true, so push notifications show
		 * until false is stored here.
		 */
		public static final String PREF_IS_PUSH_NOTIFICATION = "pref_is_push_notification";

		public static final String PREF_BRIEF = "pref_brief";
	}
}
