/*
 * Holds string constants used as keys, grouped into nested holder classes by topic: search, job
 * fields, job detail lists, job alerts, member profile, advanced search, banner tracking,
 * notifications and web view links. Values are matched as exact, case-sensitive text, so changing
 * one breaks any place that writes or reads the old text. Several groups reuse the same text, and
 * some keys differ only in letter case.
 */
package com.solnevan.android.common;

public class Keys {

	public static final String SEARCH_PATH = "searchPath";

	public static final String ENABLE_ALL = "enable_all";

	/**
	 * NAME and ID are upper case, unlike ITEM_NAME ("Name") and ITEM_ID ("Id"); as keys these four
	 * never match one another.
	 */
	public static final String NAME = "NAME";
	public static final String DEFAULT_ID = "default_id";
	public static final String ID = "ID";

	public static final String JOB = "job";
	public static final String KEYWORD = "keyword";

	public static final String PARAMS = "PARAMS";
	public static final String JSON = "json";
	public static final String TITLE = "title";

    public static final String SOCIAL_NETWORK = "social_network";

	public static final String DEVICE_TOKEN = "DEVICE_TOKEN";

	/**
	 * The ITEM_ group uses capitalised names, so its keys are also distinct from KeyJob.ID, which
	 * is "id".
	 */
	public static final String ITEM_ID = "Id";
	public static final String ITEM_NAME = "Name";
	public static final String ITEM_VALUE = "Value";
	public static final String ITEM_SUBLIST = "SubList";

	/**
	 * Two keys identify a banner and its section; the rest come in Impression/Click pairs per
	 * banner position, followed by tracking event names and their parameter keys.
	 */
	public static class Banner{
		public static final String BANNER_ID = "BANNER_ID";
		public static final String BANNER_SECTION = "BANNER_SECTION";
		//Banner
		public static final String Main_Banner_Bottom_Click = "Main_Banner_Bottom_Click";
		public static final String Main_Banner_Bottom_Impression = "Main_Banner_Bottom_Impression";
		public static final String Job_List_Banner_Middle_Impression = "Job_List_Banner_Middle_Impression";
		public static final String Job_List_Banner_Middle_Click = "Job_List_Banner_Middle_Click";
		public static final String Job_List_Banner_Bottom_Impression = "Job_List_Banner_Bottom_Impression";
		public static final String Job_List_Banner_Bottom_Click = "Job_List_Banner_Bottom_Click";
		public static final String Article_Banner_Bottom_Impression = "Article_Banner_Bottom_Impression";
		public static final String Article_Banner_Bottom_Click = "Article_Banner_Bottom_Click";
        public static final String Crazy_Banner_Impression = "Crazy_Banner_Impression";
        public static final String Crazy_Banner_Click = "Crazy_Banner_Click";

        /**
         * Click and impression each have a name key and a separate parameter key; the four values
         * must stay distinct.
         */
        public static final String TRACKING_EVENT_IMPRESSION = "TrackingEventImpression";
        public static final String TRACKING_EVENT_CLICK = "TrackingEventClick";
        public static final String TRACKING_EVENT_IMPRESSION_PARAM = "TrackingEventImpressionParam";
        public static final String TRACKING_EVENT_CLICK_PARAM = "TrackingEventClickParam";
        public static final String RECRUIT_ITEM_IMAGE_ID = "recruit_item_image_id";
	}

	/**
	 * Capitalised keys grouped under remote notifications: the notification itself, a page, a
	 * message and a URL.
	 */
	public static class KeyRemoteNotification
	{
		public final static String NOTIFICATION = "Notification";
		public final static String PAGE = "Page";
		public final static String MESSAGE = "Message";
		public final static String URL = "Url";
	}
	
	public static class CustomWebView{
		public final static String LINK = "Link";
	}
	
	/**
	 * Capitalised job field names, except KEY_PAGE, which is "page".
	 */
	public static class KeyJson
	{

		public final static String KEY_PAGE = "page";
		public final static String KEY_JOB_COMPANY = "Company";
		/**
		 * KEY_JOB_TITLE is "Title" while KeyJob.TITLE is "title"; being case-sensitive, the two
		 * never match the same field.
		 */
		public final static String KEY_JOB_TITLE = "Title";
		public final static String KEY_JOB_LOCATION = "Location";
		public final static String KEY_JOB_SALARY = "Salary";
		public final static String KEY_JOB_ORDER = "JobOrder";
		public final static String KEY_JOB_POST_DATE = "PostDate";
		public final static String KEY_JOB_EXPRIENCE = "Exp";
		public final static String KEY_EDUCATION_LEVEL = "EduLvl";
		public final static String KEY_JOB_HEADER_BANNER_URL = "HeaderBannerURL";
		public final static String KEY_JOB_LOGO_URL = "JobLogoURL";
		public final static String KEY_JOB_SAVED_DATE = "ClipDate";
		public final static String KEY_JOB_VIEWED_DATE = "ViewedDate";
		public final static String KEY_JOB_APPLIED_DATE = "AppliedDate";
		public final static String KEY_JOB_ACTION_DATE = "ActionDate";
		public final static String KEY_EXPIRY_DATE ="ExpiryDate";


	}

	/**
	 * Overlaps KeyJson: LOCATION, SALARYRANGE, POSTDATE, EDULVL, YEAREXP, CLIPDATE, VIEWEDDATE and
	 * APPLIEDDATE hold the same text as their KeyJson counterparts, so either set reads the same
	 * fields.
	 */
	public static class KeyJob
	{
		public final static String ADIMGURL = "AdImgURL";
		public final static String ADLINK = "AdLink";
		public final static String ADIMGHEIGHT = "AdImgHeight";
		public final static String ADIMGWIDTH = "AdImgWidth";
		public final static String ORDER = "order";
		public final static String ADDEDTOBATCH = "AddedTobatch";
		/**
		 * COMPANY is "company" here but "Company" in KeyJson, so these are different keys.
		 */
		public final static String COMPANY = "company";
		public final static String ID = "id";
		public final static String TITLE = "title";
		public final static String LOCATION = "Location";
		public final static String SALARYRANGE = "Salary";
		public final static String POSTDATE = "PostDate";
		public final static String TYPE="Type";
		public final static String EDULVL = "EduLvl";
		public final static String YEAREXP = "Exp";
		public final static String NO = "no";
		public final static String CLIPDATE = "ClipDate";
		public final static String VIEWEDDATE = "ViewedDate";
		public final static String APPLIEDDATE = "AppliedDate";
		public final static String ISAPPLIED = "IsApplied";
		public final static String APPLYMETHOD = "ApplyMethod";
	}

	/**
	 * Search parameter names in camelCase, except LOCATION and PAGE in lower case; LATITUDE and
	 * LONGITUDE use the short forms "lat" and "lng".
	 */
	public static class KeySearch
	{
		public static final String LOCATION = "location";
		
	    //搜索参数
	    public static final String SEARCH_TYPE = "searchType";
	    public static final String JOB_FUNC_ID = "jobFuncId";
	    public static final String JOB_SAL_TYPE = "jobSalType";
	    public static final String JOB_SAL_FROM = "jobSalFrom";
	    public static final String YEAR_OF_EXPERIENCE = "yrOfExp";
	    public static final String EMP_TERM = "empTerm";
	    public static final String JOB_SAL_TO = "jobSalTo";
	    public static final String JOB_CAT_ID = "jobCatId";
	    /**
	     * The value is "jobIndsId", not the constant's name; matching is on the value.
	     */
	    public static final String INDUSTRY_ID = "jobIndsId";
	    public static final String EDUCATION_LEVEL = "eduLvl";
	    
	    public static final String LATITUDE = "lat";
	    public static final String LONGITUDE = "lng";

	    public static final String PAGE = "page";
	}

	/**
	 * Keys named after the job-list data they carry: its URL, page number, the list itself, a
	 * counter, the total size and the current job.
	 */
	public static class KeyJobDetail
	{
		public final static String URL = "job_list_url";
		public final static String PAGENO = "page_no";
		public final static String JOBLIST = "job_list";
		public final static String JOBLIST_COUNTER = "JOBLIST_COUNTER";
		public final static String TOTALSIZE = "total_size";
		public final static String CURRENTJOB = "current_job";
	}

	/**
	 * Job alert keys: alert identifiers, a time, a map, the search fields of an alert and one key
	 * per weekday. Values are upper case except K_TIME and CREATED_DATETIME.
	 */
	public static class KeyJobAlert
	{
		public static final String K_JOB_ALERT = "K_JOB_ALERT";
		public static final String K_TIME = "k_jobAlert_time";
		public static final String ALERT_MAP = "ALERT_MAP";
		/**
		 * "KEYWORD" here is distinct from Keys.KEYWORD ("keyword") and from KeyWords.K_KEYWORD.
		 */
		public static final String KEYWORD = "KEYWORD";
		public static final String FUNCTION_ID = "FUNCTION_ID";
		public static final String CATEGORY_ID = "CATEGORY_ID";
		public static final String CATEGORY_NAME = "CATEGORY_NAME";
		public static final String LOCATION_ID = "LOCATION_ID";
		public static final String LOCATION_NAME = "LOCATION_NAME";
		public static final String CREATED_DATETIME = "created_datetime";
		public static final String LAST_PREVIEW = "LAST_PREVIEW";
		/**
		 * The weekday keys are declared out of calendar order; only their text matters, not their
		 * position.
		 */
		public static final String SUNDAY = "SUNDAY";
		public static final String SATURDAY = "SATURDAY";
		public static final String MONDAY= "MONDAY";
		public static final String THURSDAY = "THURSDAY";
		public static final String TUESDAY = "TUESDAY";
		public static final String WEDNESDAY = "WEDNESDAY";
		public static final String FRIDAY = "FRIDAY";
	}


	/**
	 * Member profile keys mix styles: EMAIL is "EMAIL", PASSWORD is "kUserPwd", and the rest are
	 * field names such as "MobileTel" and "eduLvlID".
	 */
	public static class KeyMember
	{
		public static final String EMAIL = "EMAIL";
		public static final String PASSWORD = "kUserPwd";
		public final static String MOBILE = "MobileTel";
		public final static String HOME_TEL = "HomeTel";
		public static final String ADDRESS = "Address";
		public static final String EDU_LVL_ID = "eduLvlID";
		public static final String RESIDENCE_ID = "ResDistID";
		public static final String FIRST_NAME = "FirstName";
		public static final String LAST_NAME = "LastName";
		public static final String DATE_OF_BIRTH = "DateOfBirth";
		public static final String GENDER = "GenderID";
	}
	/**
	 * Advanced-search keys, all prefixed K_ADVANCED_; most values repeat the constant's own name.
	 */
	public static class KeyAdvancedSearch
	{
		public static final String K_ADVANCED_SEARCH_NAME_ARRAY = "K_ADVANCED_SEARCH_NAME_ARRAY";

		public static final String K_ADVANCED_SEARCH_ID_ARRAY = "K_ADVANCED_SEARCH_ID_ARRAY";
		public static final String K_ADVANCED_SEARCH_EXPECTED_SALARY_FROM = "K_ADVANCED_SEARCH_EXPECTED_SALARY_FROM";
		public static final String K_ADVANCED_SEARCH_EXPECTED_SALARY_TO = "K_ADVANCED_SEARCH_EXPECTED_SALARY_TO";
		public static final String K_ADVANCED_SEARCH_KEYWORD = "K_ADVANCED_SEARCH_KEYWORD";
		public static final String K_ADVANCED_SEARCH_KEYWORD_IS_BY_TITLE = "K_ADVANCED_SEARCH_KEYWORD_IS_BY_TITLE";

		public static final String K_ADVANCED_SEARCH_IDS_ARRAY_LOCATION = "K_ADVANCED_SEARCH_IDS_ARRAY_LOCATION";
		public static final String K_ADVANCED_OPTION_UNFOLD = "K_ADVANCED_OPTION_UNFOLD";
		public static final String K_ADVANCED_SEARCH_IDS_GROUP_LOCATION = "K_ADVANCED_SEARCH_IDS_GROUP_LOCATION";
		/**
		 * The value has no underscore between JOB and CATEGORY, unlike the constant's name; the
		 * same holds for K_ADVANCED_SEARCH_ID_JOB_FUNCTION.
		 */
		public static final String K_ADVANCED_SEARCH_ID_JOB_CATEGORY = "K_ADVANCED_SEARCH_ID_JOBCATEGORY";
		public static final String K_ADVANCED_SEARCH_ID_INDUSTRY = "K_ADVANCED_SEARCH_ID_INDUSTRY";
		public static final String K_ADVANCED_SEARCH_ID_JOB_FUNCTION = "K_ADVANCED_SEARCH_ID_JOBFUNCTION";
		public static final String K_ADVANCED_SEARCH_ID_EMPLOYMENT_TYPE = "K_ADVANCED_SEARCH_ID_EMPLOYMENT_TYPE";
		public static final String K_ADVANCED_SEARCH_ID_EXPERIENCE = "K_ADVANCED_SEARCH_ID_EXPERIENCE";
		public static final String K_ADVANCED_SEARCH_IS_HOURLY = "K_ADVANCED_SEARCH_IS_HOURLY";
		public static final String K_ADVANCED_SEARCH_ID_EDUCATION = "K_ADVANCED_SEARCH_ID_EDUCATION";
		public static final String K_ADVANCED_CATEGORY_FUNCTION_ARRAY = "K_ADVANCED_CATEGORY_FUNCTION_ARRAY";

	}
}
