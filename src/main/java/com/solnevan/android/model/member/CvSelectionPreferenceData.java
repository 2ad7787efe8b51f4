package com.solnevan.android.model.member;

import android.content.Context;
import android.content.SharedPreferences;

import com.solnevan.android.common.Constant;
import com.solnevan.android.common.Recruit;

/**
 * Accessor for the current resume and cover letter shared
 * preferences.
 */
public class CvSelectionPreferenceData {

    /**
     * These strings are the stored preference keys; renaming one leaves values saved under the old
     * name unread.
     */
    private static final String SELECTED_RESUME_ID = "SELECTED_RESUME_ID";
    private static final String SELECTED_COVERLETTER_ID = "SELECTED_COVERLETTER_ID";
    private static final String IS_ONLINE_COVER = "isOnlineCover";
    private static final String IS_DEFAULT_COVER = "isDefaultCover";
    private static final String IS_UPLOAD_COVER =	"isUploadedCover";
    private static final String SELECTED_UPLOAD_COVER_ID =	"selectedUploadCoverId";
    private static final String IS_ONLINE_CV =	"isOnlineCv";
    private static final String IS_MOBILE_RESUME =	"isMobileResume";
    private static final String IS_UPLOAD_CV =	"isUploadedCv";
    private static final String SELECTED_UPLOAD_CV_ID =	"selectedUploadCvId";
    /**
     * Shared preferences.
     */
    private SharedPreferences pref;



    
    /**
     * Saves this user resume shared preferences.
     *
     * @param isOnlineCv Indicates whether the online CV is the default CV.
     * @param isMobileResume Indicates whether the self-built REsume is the default Resume.
     * @param isUploadedCv Indicates whether an uploaded CV is the default CV.
     * @param selectedUploadCvId The Identifier of the selected upload CV.
     */
    public void saveResumePreference(boolean isOnlineCv, boolean isMobileResume, boolean isUploadedCv, int selectedUploadCvId) {
        // Flags are stored as passed, but SELECTED_RESUME_ID takes the first true one in the order
        // online, mobile, uploaded, so with several true the flags and the ID disagree.
        SharedPreferences.Editor editor = pref.edit();
        
        editor.putBoolean(IS_ONLINE_CV, isOnlineCv);
        editor.putBoolean(IS_UPLOAD_CV, isUploadedCv);
        editor.putBoolean(IS_MOBILE_RESUME, isMobileResume);
        editor.putInt(SELECTED_UPLOAD_CV_ID, selectedUploadCvId);
        
        
        // Resume codes: -3 online CV, -1 mobile resume, 0 none, otherwise the uploaded CV's ID.
        if (isOnlineCv)
        {
        	editor.putInt(SELECTED_RESUME_ID, Constant.K_RESUME.ID_ONLINE_RESUME);
        }
        else if (isMobileResume)
        {
        	editor.putInt(SELECTED_RESUME_ID, Constant.K_RESUME.ID_MOBILE_RESUME);
        }
        else if (isUploadedCv)
        {
        	editor.putInt(SELECTED_RESUME_ID, selectedUploadCvId);
        }
        else
        {
        	editor.putInt(SELECTED_RESUME_ID, Constant.K_RESUME.ID_NONE);
        }
        
        // commit() writes synchronously on the calling thread.
        editor.commit();
    }
    
    public void saveResumePreference(int selectedResumeId)
    {
    	
        // Reverse of the codes above; any other value, including other negatives, is treated as an
        // uploaded CV ID and written to both ID keys.
        switch(selectedResumeId)
        {
        	case Constant.K_RESUME.ID_ONLINE_RESUME: saveResumePreference(true, false, false, 0);
        		 break;
        	case Constant.K_RESUME.ID_MOBILE_RESUME: saveResumePreference(false, true, false, 0);
        		 break;
        	case Constant.K_RESUME.ID_NONE: saveResumePreference(false, false, false, 0);
        		 break;
        	default: saveResumePreference(false, false, true, selectedResumeId);
        		 
        }
    }
    
    /**
     * Saves this user cover letter shared preferences.
     *
     * @param isOnlineCover Indicates whether the online CL is the default CL.
     * @param isDefaultCover Indicates whether the default CL is selected.
     * @param isUploadedCover Indicates whether an uploaded CL is the default CL.
     * @param selectedUploadCoverId The Identifier of the selected upload CL.
     */
    public void saveCoverLetterPreference(boolean isOnlineCover, boolean isDefaultCover, boolean isUploadedCover, int selectedUploadCoverId) {
        // Same priority as for resumes: online, then default, then uploaded.
        SharedPreferences.Editor editor = pref.edit();
        
        editor.putBoolean(IS_ONLINE_COVER, isOnlineCover);
        editor.putBoolean(IS_DEFAULT_COVER, isDefaultCover);
        editor.putBoolean(IS_UPLOAD_COVER, isUploadedCover);
        editor.putInt(SELECTED_UPLOAD_COVER_ID, selectedUploadCoverId);
        
        
        // Cover codes differ from the resume codes: -1 online, -2 default, 0 none, otherwise the
        // uploaded letter's ID.
        if (isOnlineCover)
        {
        	editor.putInt(SELECTED_COVERLETTER_ID, Constant.K_COVER_LETTER.ID_ONLINE_COVER_LETTER);
        }
        else if (isDefaultCover)
        {
        	editor.putInt(SELECTED_COVERLETTER_ID, Constant.K_COVER_LETTER.ID_DEFAULT_COVER_LETTER);
        }
        else if (isUploadedCover)
        {
        	editor.putInt(SELECTED_COVERLETTER_ID, selectedUploadCoverId);
        }
        else
        {
        	// no CL mode
        	editor.putInt(SELECTED_COVERLETTER_ID, Constant.K_COVER_LETTER.ID_NONE);
        }
        
        editor.commit();
    }
    
    public void saveCoverLetterPreference(int selectedCoverId)
    {
        // Any value other than -1, -2 or 0 is taken as an uploaded letter ID.
        switch(selectedCoverId)
        {
        	case Constant.K_COVER_LETTER.ID_ONLINE_COVER_LETTER: saveCoverLetterPreference(true, false, false, 0);
        		 break;
        	case Constant.K_COVER_LETTER.ID_DEFAULT_COVER_LETTER: saveCoverLetterPreference(false, true, false, 0);
        		 break;
        	case Constant.K_COVER_LETTER.ID_NONE: saveCoverLetterPreference(false, false, false, 0);
        		 break;
        	default: saveCoverLetterPreference(false, false, true, selectedCoverId);
        		 
        }
    }
    /**
     * CvSelectionPreferenceData constructor. Instantiates user resume preferences
     * specific to the user's user key.
     *
     * @param userKey User's user key.
     */
    public CvSelectionPreferenceData(String userKey) {
        // Uses one preference file per user: for example, userKey "42" gives "CV_PREF_42", and a
        // null key gives "CV_PREF_null".
        pref = Recruit.getInstance().getSharedPreferences("CV_PREF_" + userKey, Context.MODE_PRIVATE);
    }

    /**
     * Is this an OnlineCoverLetter(-1)
     
     * @return isOnlineCover
     */
    public boolean isOnlineCover(){
        return pref.getBoolean(IS_ONLINE_COVER, false);
    }

    /**
     * Is this an DefaultCoverLetter(-2)
     
     * @return isDefaultCover
     */
    public boolean isDefaultCover(){
        return pref.getBoolean(IS_DEFAULT_COVER, false);
    }
    
    /**
     * Is the selected cover letter an uploaded one
     
     * @return isUploadCover
     */
    public boolean isUploadedCover(){
        return pref.getBoolean(IS_UPLOAD_COVER, false);
    }
    
    /**
     * Get the selected Upload cover letter ID
     
     * @return selectedUploadCoverId
     */
    public int getSelectedUploadCoverId(){
        return pref.getInt(SELECTED_UPLOAD_COVER_ID, 0);
    }

    /**
     * Is this an OnlineCv(-3)
     
     * @return isOnlineCv
     */
    public boolean isOnlineCv(){
        return pref.getBoolean(IS_ONLINE_CV, false);
    }
    
    /**
     * Is this an Mobile Resume(-1)
     
     * @return  isMobileResume
     */
    public boolean isMobileResume(){
        return pref.getBoolean(IS_MOBILE_RESUME, false);
    }

    /**
     * Is the selected Resume an uploaded one
     
     * @return isUploadCv
     */
    public boolean isUploadedCv(){
        return pref.getBoolean(IS_UPLOAD_CV, false);
    }
    
    /**
     * Get the selected Upload CV ID
     
     * @return selectedUploadCvId
     */
    public int getSelectedUploadCvId(){
        return pref.getInt(SELECTED_UPLOAD_CV_ID, 0);
    }

    /**
     * Get the selected ResumeId
     
     * @return selectedResumeId
     */
    public int getSelectedResumeId(){
        // Returns 0 when nothing has been saved, which reads as no resume selected.
        return pref.getInt(SELECTED_RESUME_ID, 0);
    }
    

    
    /**
     * Get the selected CoverLetterID
     
     * @return selectedCoverLetterId
     */
    public int getSelectedCoverLetterId(){
        // Returns 0 when nothing has been saved, the same value as the no-letter mode.
        return pref.getInt(SELECTED_COVERLETTER_ID, 0);
    }

    
}
