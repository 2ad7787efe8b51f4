/*
 * Static access point for the signed-in member's state. Landing, background and member info JSON
 * strings are stored in default SharedPreferences under fixed keys and parsed afresh on each read.
 * CV, cover letter and CV-selection models are built lazily from the member info JSON and cached
 * in static fields until their setters replace them. The accept-alert value is held only in
 * memory. Login state is simply whether member info JSON can be read.
 */
package com.solnevan.android.data;

import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.solnevan.android.common.Recruit;
import com.solnevan.android.model.member.Attachment;
import com.solnevan.android.model.member.CoverLetterData;
import com.solnevan.android.model.member.CvData;
import com.solnevan.android.model.member.CvSelectionPreferenceData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserData {

    private static final String LANDING_JSON = "LANDING_JSON";
    private static final String BACKGROUND_JSON = "BACKGROUND_JSON";
    private static final String MEMBER_INFO_JSON = "MEMBER_INFO_JSON";
    /**
     * These caches are not reset when the member info JSON changes; passing null to a setter makes
     * the next getter rebuild from storage.
     */
    private static CvData CvData;
    private static CoverLetterData ClData;
    private static Object AcceptAlert;
    private static CvSelectionPreferenceData CvSelectionPreference;

    /**
     * commit writes synchronously. On Android a null json makes putString act as a removal, so
     * setMemberInfoJson(null) makes isLogined false.
     */
    private static void setJson(String key, String json) {
        PreferenceManager
                .getDefaultSharedPreferences(Recruit.getContext())
                .edit()
                .putString(key, json)
                .commit();
    }

    /**
     * Returns null when the key is absent or empty, or when it holds text that is not a JSON
     * object.
     */
    private static JSONObject getJson(String key) {
        String jsonStr = PreferenceManager
                .getDefaultSharedPreferences(Recruit.getContext())
                .getString(key, null);
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                return new JSONObject(jsonStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static void setLandingJson(String json) {
        setJson(LANDING_JSON, json);
    }

    public static JSONObject getLandingJson() {
        return getJson(LANDING_JSON);
    }

    public static void setBackgroundJson(String json) {
        setJson(BACKGROUND_JSON, json);
    }

    public static JSONObject getBackgroundJson() {
        return getJson(BACKGROUND_JSON);
    }

    public static void setMemberInfoJson(String json) {
        setJson(MEMBER_INFO_JSON, json);
    }

    public static JSONObject getMemberInfoJson() {
        return getJson(MEMBER_INFO_JSON);
    }

    /**
     * getJson already catches parse errors, so this is true exactly when stored member info parses
     * as a JSON object.
     */
    public static boolean isLogined() {
        try {
            return getJson(MEMBER_INFO_JSON) != null;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Built from "CvAttachment", "HasOnlineCv", "IsValidOnlineCv" and "OnlineCvUpdatedDate". A
     * missing key or absent member info leaves the cache null, and the next call tries again.
     */
    public static CvData getCvData() {
        if (CvData == null) {
            JSONObject memberInfoJson = getMemberInfoJson();
            try {
                JSONArray array = memberInfoJson.getJSONArray("CvAttachment");
                Attachment[] attachments = new Attachment[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    JSONObject attachment = array.getJSONObject(i);
                    attachments[i] = new Attachment(
                            attachment.getInt("Id"),
                            attachment.getString("DocName"),
                            attachment.getString("DocExt"),
                            attachment.getString("UpdatedDate"));
                }
                CvData = new CvData(
                        memberInfoJson.getBoolean("HasOnlineCv"),
                        memberInfoJson.getBoolean("IsValidOnlineCv"),
                        memberInfoJson.getString("OnlineCvUpdatedDate"),
                        attachments);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return CvData;
    }

    public static void setCvData(CvData cvData) {
        UserData.CvData = cvData;
    }

    /**
     * Built the same way from the cover letter keys, but only JSONException is caught here. A
     * failed build stays null and is retried on the next call.
     */
    public static CoverLetterData getCoverLetterData() {
        if (ClData == null) {
            JSONObject memberInfoJson = getMemberInfoJson();
            try {
                JSONArray array = memberInfoJson.getJSONArray("CoverLetterAttachment");
                Attachment[] attachments = new Attachment[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    JSONObject attachment = array.getJSONObject(i);
                    attachments[i] = new Attachment(
                            attachment.getInt("Id"),
                            attachment.getString("DocName"),
                            attachment.getString("DocExt"),
                            attachment.getString("UpdatedDate"));
                }
                ClData = new CoverLetterData(
                        memberInfoJson.getBoolean("HasOnlineCoverLetter"),
                        memberInfoJson.getString("OnlineCoverLetterUpdatedDate"),
                        attachments);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ClData;
    }

    public static void setCoverLetterData(CoverLetterData clData) {
        UserData.ClData = clData;
    }

    public static Object getAcceptAlert() {
        return AcceptAlert;
    }

    public static void setAcceptAlert(Object acceptAlert) {
        AcceptAlert = acceptAlert;
    }

    public static void setCvSelectionPreference(CvSelectionPreferenceData cvSelectionPreference) {
        UserData.CvSelectionPreference = cvSelectionPreference;
    }

    /**
     * Created from the member info "EMAIL" value; stays null, and is retried, while that can't be
     * read.
     */
    public static CvSelectionPreferenceData getCvSelectionPreference() {
        if(CvSelectionPreference == null){
            try {
                CvSelectionPreference = new CvSelectionPreferenceData(getMemberInfoJson().getString("EMAIL"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return CvSelectionPreference;
    }

    /**
     * Drops a leading entry whose "Id" reads as "0" and returns a new array; otherwise returns the
     * same array. Android's getString turns a numeric 0 into "0" too. Example: Ids [0, 5, 7]
     * become [5, 7]. A first entry without "Id" leaves the array unchanged.
     */
    public static JSONArray removeTheAllItem(JSONArray array){
        if(array != null && array.length() > 0){
            try {
                if("0".equals(array.getJSONObject(0).getString("Id"))){
                    JSONArray result = new JSONArray();
                    for(int i = 1; i < array.length(); i++){
                        result.put(array.getJSONObject(i));
                    }
                    return result;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return array;
    }

}
