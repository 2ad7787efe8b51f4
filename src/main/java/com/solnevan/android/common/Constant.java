/*
 * Shared constants: special cover-letter and resume ids, a regex, app links, the UTF-8 charset
 * name and the list row view types.
 */
package com.solnevan.android.common;

public class Constant {
	public static class K_COVER_LETTER{
		public static final int ID_NONE = 0;
		public static final int ID_ONLINE_COVER_LETTER = -1;
		public static final int ID_DEFAULT_COVER_LETTER = -2;
		public static final int ID_LOCAL_UPLOAD_COVER_LETTER = -3;
	}
	
	public static class K_RESUME {
		public static final int ID_NONE = 0;
		public static final int ID_MOBILE_RESUME = -1;
		public static final int ID_LOCAL_UPLOAD_RESUME = -2;
		public static final int ID_ONLINE_RESUME = -3;
	}
	
	/**
	 * Matches one punctuation character, one symbol character or one ASCII digit per match.
	 */
	public static final String REGEX_SYMBOL_NUMBER = "\\p{P}|\\p{S}|[0-9]";
	
	public static final String IPHONE_APP_SHORT_LINK = "http://goo.gl/spxEl0";
	
	public static final String ANDROID_APP_SHORT_LINK = "http://goo.gl/sQutH";
	
	public static final String UTF_8 = "UTF-8";
	
	public static class SWIPE_MENU_VIEW_TYPE {
		/**
		 * Values run 0 to 5 without gaps, since list adapters need view types below
		 * getViewTypeCount; SectionListAdapter returns 6 to match.
		 */
		public static final int BATCH_APPLY = 0;
		public static final int INAPPLICABLE = 1;
		public static final int APPLIED = 2;
		public static final int REMOVE = 3;
		public static final int GOVERNMENT_JOB = 4;
		public static final int BANNER = 5;
	}
	
}
