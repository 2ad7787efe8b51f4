/*
 * Stores a visitor's chosen resume and cover letter ids as ints in default SharedPreferences,
 * through one lazily created, process-wide instance.
 */
package com.solnevan.android.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class VisitorData {

    private static VisitorData visitorData;

    private SharedPreferences sp;
    private Context context;

    private static final String SELECTION_ID_RESUME = "selection_id_resume";
    private static final String SELECTION_ID_COVER_LETTER = "selection_id_cover_letter";

    private VisitorData(Context context) {
        this.context = context;
        this.sp = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The first caller's context is kept; later contexts are ignored.
     */
    public static VisitorData getVisitorData(Context context) {
        if (visitorData == null) {
            visitorData = new VisitorData(context);
        }
        return visitorData;
    }

    public void setResumeSelectionId(int id) {
        // commit writes synchronously before returning.
        sp.edit().putInt(SELECTION_ID_RESUME, id).commit();
    }

    public int getResumeSelectionId() {
        // Returns 0 when no id has been saved yet.
        return sp.getInt(SELECTION_ID_RESUME, 0);
    }

    public void setCoverLetterSelectionId(int id) {
        sp.edit().putInt(SELECTION_ID_COVER_LETTER, id).commit();
    }

    public int getCoverLetterSelectionId() {
        return sp.getInt(SELECTION_ID_COVER_LETTER, 0);
    }
}
