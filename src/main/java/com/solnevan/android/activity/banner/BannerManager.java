package com.solnevan.android.activity.banner;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.solnevan.android.activity.CustomWebviewActivity;
import com.solnevan.android.activity.MainActivity;
import com.solnevan.android.activity.findjobs.JobSectionListFragmentActivity;
import com.solnevan.android.utils.GoogleAnalyticsUtil;
import com.solnevan.android.utils.ImageUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BannerManager {
	public final static String LINK = "Link";
	public final static String ID = "Id";

	private static String convertParam(String param) {
		return param.replaceAll("'", "\"");
	}

	/**
	 * The event name comes from a non-empty "TrackingEventImpression" value, else from the section
	 * code; a section other than Z, B, C, A or E leaves the name as an empty string, which is
	 * still sent.
	 */
	public static void sendBannerImpressionEvent(Map<String, Object> item,
			String bannerSection) {
		String id = getBannerId(item);
		String eventName = "";
		if (item.containsKey("TrackingEventImpression"))
			eventName = item.get("TrackingEventImpression").toString();

		if (TextUtils.isEmpty(eventName)) {

			
			 if (bannerSection.equalsIgnoreCase("Z")) {
				eventName = "Crazy_Banner_Impression";
			} else if (bannerSection.equalsIgnoreCase("B")) {
				eventName = "Job_List_Banner_Bottom_Impression";
			} else if (bannerSection.equalsIgnoreCase("C")) {
				eventName = "Article_Banner_Bottom_Impression";
			} else if (bannerSection.equalsIgnoreCase("A")) {
				eventName = "Main_Banner_Bottom_Impression";
			} else if (bannerSection.equalsIgnoreCase("E")) {
				eventName = "Job_List_Banner_Middle_Impression";
			}

		}
		// The default parameters carry only the banner id, which is empty when the item has none.
		Bundle param = new Bundle();
		param.putString("recruit_item_image_id", id);

		// A JSON object string replaces the default bundle completely, so the banner id is dropped
		// unless the JSON repeats it; for example {"pos":1} gives a bundle holding only pos="1".
		// Text that fails to parse throws before the new bundle is made, so the id-only bundle is
		// kept.
		if (item.containsKey("TrackingEventImpressionParam")) {
			String paramTxt = item.get("TrackingEventImpressionParam")
					.toString();
			if (!TextUtils.isEmpty(paramTxt)) {
				try {

					JSONObject json = new JSONObject(paramTxt);
					param = new Bundle();
					Iterator<String> it = json.keys();
					while (it.hasNext()) {
						String key = it.next();
						param.putString(key, json.getString(key));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}
		GoogleAnalyticsUtil.SendEvent(eventName, param);
	}

	/**
	 * Prefers "Id" over lowercase "id" and returns an empty string when both are absent or null,
	 * so callers never get null.
	 */
	private static String getBannerId(Map<String, Object> item) {
		if (item.get(ID) != null)
			return item.get(ID).toString();
		if (item.get("id") != null)
			return item.get("id").toString();

		return "";
	}

	/**
	 * Follows the same steps as the impression sender, but uses the "TrackingEventClick" keys and
	 * the *_Click default names. It is private and reached only through handleBanner.
	 */
	private static void sendBannerClickEvent(Map<String, Object> item,
			String bannerSection) {
		String id = getBannerId(item);
		String eventName = "";
		if (item.containsKey("TrackingEventClick"))
			eventName = item.get("TrackingEventClick").toString();

		if (TextUtils.isEmpty(eventName)) {
			if (bannerSection.equalsIgnoreCase("Z")) {
				eventName = "Crazy_Banner_Click";
			} else if (bannerSection.equalsIgnoreCase("B")) {
				eventName = "Job_List_Banner_Bottom_Click";
			} else if (bannerSection.equalsIgnoreCase("C")) {
				eventName = "Article_Banner_Bottom_Click";
			} else if (bannerSection.equalsIgnoreCase("A")) {
				eventName = "Main_Banner_Bottom_Click";
			} else if (bannerSection.equalsIgnoreCase("E")) {
				eventName = "Job_List_Banner_Middle_Click";
			}

		}

		Bundle param = new Bundle();
		param.putString("recruit_item_image_id", id);
		if (item.containsKey("TrackingEventClickParam")) {
			String paramTxt = item.get("TrackingEventClickParam").toString();
			if (!TextUtils.isEmpty(paramTxt)) {
				try {

					JSONObject json = new JSONObject(paramTxt);
					param = new Bundle();
					Iterator<String> it = json.keys();
					while (it.hasNext()) {
						String key = it.next();
						param.putString(key, json.getString(key));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}

		GoogleAnalyticsUtil.SendEvent(eventName, param);
	}

	/**
	 * The item must hold a non-null LINK value, since toString is called on it before any check.
	 */
	public static void handleBanner(Map<String, Object> item, Activity act,
			String bannerSection) {
		MainActivity mainActivity  =MainActivity.getInstance() ;
		String eventName = "";
		String value = item.get(LINK).toString();
		String id = getBannerId(item);

		// This name is for the navigation events, not for the click tracking. Unknown sections
		// fall back to "Banner" here, and both B and E map to "JobList_Banner".
		if (bannerSection.equalsIgnoreCase("Z")) {
			eventName = "Crazy_Banner";
		} else if (bannerSection.equalsIgnoreCase("B")) {
			eventName = "JobList_Banner";
		} else if (bannerSection.equalsIgnoreCase("C")) {
			eventName = "ArticleListing_Banner";
		} else if (bannerSection.equalsIgnoreCase("A")) {
			eventName = "MainPage_Banner";
		} else if (bannerSection.equalsIgnoreCase("E")) {
			eventName = "JobList_Banner";
		} else {
			eventName = "Banner";
		}
		// With an empty link, neither the click event nor any navigation happens, because the
		// click is sent only after this check.
		if (TextUtils.isEmpty(value))
			return;

		sendBannerClickEvent(item, bannerSection);
		if (value.startsWith("http://InApp:")) {
			value = value.replace("http://InApp:", "");

			if (value.equals("RecruitmentDay")) {
				GoogleAnalyticsUtil.SendEvent(eventName, "GoToRecruitmentDay");
				mainActivity.displayRecruitmentDay();
			} else if (value.equals("Article")) {
				GoogleAnalyticsUtil.SendEvent(eventName, "GoToArticle");
				mainActivity.displayArticle();
			} else if (value.equals("SalaryCheck")) {
				GoogleAnalyticsUtil.SendEvent(eventName, "GoToSalaryCheck");
				mainActivity.displaySalaryCheck();
			} else if (value.startsWith("JobListing")) {
				HashMap<String, Object> param = new HashMap<String, Object>();
				param.put("searchPath", "A");
				param.put("searchPath", "A");
				param.put("jobCatId", value.replace("JobListing:", ""));
				Intent i = new Intent(act, JobSectionListFragmentActivity.class);
				// The HashMap travels as a Serializable extra under "PARAMS".
				i.putExtra("PARAMS", param);
				GoogleAnalyticsUtil.SendEvent(eventName, "GoToJobListing");
				act.startActivity(i);
			}
		} else {
			value = ImageUtil
					.rlinkzCreator("APP", bannerSection, "1", value);
			// Only the exact Target "ExternalBrowser" opens the link through ACTION_VIEW. A
			// missing or different Target opens CustomWebviewActivity, which also receives the
			// banner id and section.
			if ("ExternalBrowser".equals(item.get("Target"))) {
				GoogleAnalyticsUtil
						.SendEvent(eventName, "GoToExternalBrowser");
				Uri uri = Uri.parse(value);
				act.startActivity(new Intent(Intent.ACTION_VIEW, uri));
			} else {
				GoogleAnalyticsUtil.SendEvent(eventName, "GoToInAppBrowser");
				Intent i = new Intent(act, CustomWebviewActivity.class);
				i.putExtra("Link", value);
				i.putExtra("BANNER_ID", id);
				i.putExtra("BANNER_SECTION", bannerSection);
				act.startActivity(i);
			}
		}
	}
}
